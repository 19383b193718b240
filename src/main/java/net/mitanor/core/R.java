package net.mitanor.core;

/**
 * Contains references to library resources.
 */
public final class R {

    /**
     * Contains references to library XML resources.
     */
    public static final class xml {

        /**
         * Constructs the xml instance.
         */
        private xml() {
        }

        /**
         * The core's file paths.
         */
        public static int file_paths = 0x7f100000;
    }

    /**
     * Constructs the R instance.
     */
    private R() {
    }
}
