/*
 * A RelativeLayout that swaps the child with id host_content for a layout chosen by the checked
 * button of the top radio group in the hosting Activity. Inflated layouts are cached by layout id.
 * Checked changes from that group and layout notifications both go to switchLayouts, and timestamp
 * changes are forwarded to the current host_content view. Subclasses must map radio button ids to
 * layouts through getLayoutId, since the base version throws.
 */
package ru.elsatec.atp2017.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.security.InvalidParameterException;

import mingli.datetime.DateTime;

import ru.elsatec.atp2017.MeApplication;
import ru.elsatec.atp2017.R;

public abstract class WrapperLayout extends RelativeLayout
    implements RadioGroup.OnCheckedChangeListener, OnLayoutDidChange, OnTimestampDidChange {

  protected static ViewGroup mCurrentLayout;
  /**
   * Maps a layout resource id to its inflated root, so each layout is inflated once for each
   * instance.
   */
  protected SparseArray<View> mViews;
  protected RadioGroup mRGroupTop;

  public WrapperLayout(Context context) {
    this(context, null);
  }

  public WrapperLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WrapperLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mViews = new SparseArray<View>(4);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The context must be an Activity, because the radio group is looked up in its window rather
    // than in this layout.
    mRGroupTop = (RadioGroup) ((Activity) getContext()).findViewById(R.id.host_radio_top);
  }

  @Override
  public void onLayoutDidChange() {
    switchLayouts(mRGroupTop.getCheckedRadioButtonId());
  }

  @Override
  public void onTimestampDidChange(DateTime timestamp) {
    MeApplication.sendTimestampDidChange(findViewById(R.id.host_content), timestamp);
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Only the top group switches layouts; any other group using this listener is ignored.
    if (group.equals(mRGroupTop)) {
      switchLayouts(checkedId);
    }
  }

  protected void switchLayouts(int radioButtonId) {
    final View view = findViewById(R.id.host_content);
    final int layout = getLayoutId(radioButtonId);
    // When getLayoutId returns Integer.MAX_VALUE, no layout is switched.
    if ( layout != Integer.MAX_VALUE ) {
      final ViewGroup parent = (ViewGroup) view.getParent();
      ViewGroup v = (ViewGroup) mViews.get(layout);
      if (v == null) {
        // The parent supplies layout params, but the view is not attached yet (false).
        v = (ViewGroup) ((Activity) getContext()).getLayoutInflater().inflate(layout, parent, false);
        mViews.put(layout, v);
      }
      // If the cached view is already the one in place, only the notifications are sent again.
      if (v != view) {
        final int index = parent.indexOfChild(view);
        // The new view goes in at the old view's index before the old one is removed, so sibling
        // order stays the same. The next findViewById finds it only if its root carries the id
        // host_content.
        parent.addView(v, index);
        MeApplication.instance().sendLayoutDidChange();
        MeApplication.sendLayoutDidChange(v);
        parent.removeView(view);
      } else {
        MeApplication.instance().sendLayoutDidChange();
        MeApplication.sendLayoutDidChange(v);
      }
    }
  }

  protected int getLayoutId(int radioButtonId) throws InvalidParameterException {
    throw new InvalidParameterException("Could not find requested resource Id.");
  }
}
