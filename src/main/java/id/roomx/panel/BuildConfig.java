package id.roomx.panel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "id.val.roomx.panel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.2.3";
  public static final String API_BASE_URL = "https://panel-api.example/api-v1";
  public static final boolean USE_FAKE_DATA = false;
}
