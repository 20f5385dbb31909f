package id.fenrorel.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BASE_URL = "https://portal.example";
    public static final boolean ALLOW_SELF_SIGNED = false;
    public static final String APPLICATION_ID = "id.fenrorel.app.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 91;
    public static final String VERSION_NAME = "1.9.2";
}
