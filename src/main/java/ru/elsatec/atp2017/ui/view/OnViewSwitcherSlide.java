package ru.elsatec.atp2017.ui.view;

import velsatro.app.Application;

/**
 * Implement this interface to recieve notifications about current switcher's slide performed.
 */
public interface OnViewSwitcherSlide {

  /**
   * Called when the touch gesture for slide occurred in current viewswitcher
   * @param direction {@link velsatro.app.Application.SlideViewDirection} flag defined, the direction of performred gesture
   */
  public void onViewSwitcherSlide(final Application.SlideViewDirection direction);
}
