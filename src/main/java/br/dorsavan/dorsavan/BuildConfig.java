package br.dorsavan.dorsavan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.dorsavan.dorsavan";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 241;
  public static final String VERSION_NAME = "5.85";
}
