/*
 * A plain RelativeLayout subclass that gives the star grid cells their own type; FlyingStarsView
 * casts each row child to it.
 */
package ru.elsatec.atp2017.ui.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FlyingStarsViewCell extends RelativeLayout {

    public FlyingStarsViewCell(Context context) {
        super(context);
    }

    public FlyingStarsViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
