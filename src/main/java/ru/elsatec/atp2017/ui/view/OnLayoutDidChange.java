package ru.elsatec.atp2017.ui.view;

/**
 * Implement this interface to recieve notifications about body layout change
 */
public interface OnLayoutDidChange {

  /**
   * This method will be invoked when the layout in body has been changed
   */
  public void onLayoutDidChange();
}
