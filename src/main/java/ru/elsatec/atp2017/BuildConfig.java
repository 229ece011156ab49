package ru.elsatec.atp2017;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.elsatec.atl2017";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.2";
}
