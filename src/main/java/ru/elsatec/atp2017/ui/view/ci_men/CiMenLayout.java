/*
 * Layout wrapper that picks the chart layout to inflate from the id of a day, hour, month or year
 * radio button, passing any other id to WrapperLayout.
 */
package ru.elsatec.atp2017.ui.view.ci_men;

import android.content.Context;
import android.util.AttributeSet;

import java.security.InvalidParameterException;

import ru.elsatec.atp2017.R;
import ru.elsatec.atp2017.ui.view.WrapperLayout;

/**
 * Простой лейаут
 */
public final class CiMenLayout extends WrapperLayout { // Выбираем для него свои шаблоны
	// Конструкторы
	public CiMenLayout(Context context){
		this(context, null);
	}
	public CiMenLayout(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	public CiMenLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	// OVERRIDES
	@Override
	protected int getLayoutId(int id) throws InvalidParameterException{
		// Ids outside these four go to the base class, whose signature declares
		// InvalidParameterException.
		switch(id){
			case R.id.btn_radio_day : return R.layout.layout_cimen_day;
			case R.id.btn_radio_hour : return R.layout.layout_cimen_hour;
			case R.id.btn_radio_month : return R.layout.layout_cimen_month;
			case R.id.btn_radio_year : return R.layout.layout_cimen_year;
			default : return super.getLayoutId(id);
		}
	}// getLayoutId(...)
}
