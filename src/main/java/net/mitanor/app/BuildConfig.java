package net.mitanor.app;

/**
 * Provides application constants.
 */
public final class BuildConfig {

    /**
     * The application's id.
     */
    public static final String APPLICATION_ID = "net.mitanor.app";

    /**
     * The application's build type.
     */
    public static final String BUILD_TYPE = "debug";

    /**
     * The application's debug mode.
     */
    public static final boolean DEBUG = java.lang.Boolean.parseBoolean("true");

    /**
     * The application's version code.
     */
    public static final int VERSION_CODE = 1;

    /**
     * The application's version name.
     */
    public static final String VERSION_NAME = "1.0";

    /**
     * The site URL.
     */
    public static final String SITE_URL = "https://shop.example";

    /**
     * The push token URL.
     */
    public static final String PUSH_TOKEN_URL = SITE_URL + "/api.php?r=push_token_client";

    /**
     * The messages URL.
     */
    public static final String MESSAGES_URL = SITE_URL + "/api.php?r=messages&id=";

    /**
     * The update check URL.
     */
    public static final String UPDATE_CHECK_URL = SITE_URL + "/api.php?r=app_version&app=client";
}
