package ru.elsatec.atp2017.ui.view;

import mingli.datetime.DateTime;

/**
 * Implement this interface to recieve notifications about current timestamp change
 */
public interface OnTimestampDidChange {

  /**
   * This method will be invoked when the timestamp has been changed
   * @param timestamp {@link DateTime} reference to new current timestamp
   */
  public void onTimestampDidChange(final DateTime timestamp);

}
