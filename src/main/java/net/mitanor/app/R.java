package net.mitanor.app;

/**
 * Contains references to application resources.
 */
public final class R {

    /**
     * Contains references to application color resources.
     */
    public static final class color {

        /**
         * Constructs the color instance.
         */
        private color() {
        }

        /**
         * The application's accent cyan color.
         */
        public static int accent_cyan = 0x7f050019;

        /**
         * The application's accent pink color.
         */
        public static int accent_pink = 0x7f05001c;

        /**
         * The application's gold color.
         */
        public static int gold = 0x7f050040;

        /**
         * The application's site background color.
         */
        public static int site_bg = 0x7f05005f;
    }

    /**
     * Contains references to application drawable resources.
     */
    public static final class drawable {

        /**
         * Constructs the drawable instance.
         */
        private drawable() {
        }

        /**
         * The application's launcher icon.
         */
        public static int ic_launcher = 0x7f070072;
    }

    /**
     * Contains references to application string resources.
     */
    public static final class string {

        /**
         * Constructs the string instance.
         */
        private string() {
        }

        /**
         * The application's GCM sender id.
         */
        public static int gcm_defaultSenderId = 0x7f0d0036;

        /**
         * The application's Google API key.
         */
        public static int google_api_key = 0x7f0d0037;

        /**
         * The application's Google application id.
         */
        public static int google_app_id = 0x7f0d0038;

        /**
         * The application's Google crash reporting API key.
         */
        public static int google_crash_reporting_api_key = 0x7f0d0039;

        /**
         * The application's Google storage bucket.
         */
        public static int google_storage_bucket = 0x7f0d003a;

        /**
         * The application's project id.
         */
        public static int project_id = 0x7f0d003b;
    }

    /**
     * Contains references to application style resources.
     */
    public static final class style {

        /**
         * Constructs the style instance.
         */
        private style() {
        }

        /**
         * The application's main theme.
         */
        public static int Theme_MitaNor = 0x7f0e010a;
    }

    /**
     * Constructs the R instance.
     */
    private R() {
    }
}
