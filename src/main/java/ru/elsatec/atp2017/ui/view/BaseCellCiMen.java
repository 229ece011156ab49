/*
 * Contract for views filled from a content map, a breakup string and a JSON header.
 */
package ru.elsatec.atp2017.ui.view;

import java.util.HashMap;

import org.json.JSONObject;

public interface BaseCellCiMen {

  public void setContent(final HashMap<String, Object> content, final String breakup, final JSONObject header);
}
