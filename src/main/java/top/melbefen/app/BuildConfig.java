package top.melbefen.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "top.melbefen.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "0.3.3";
    /** Public site URL. */
    public static final String SITE_URL = "https://site.example";
}
