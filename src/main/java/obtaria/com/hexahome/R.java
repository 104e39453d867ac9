package obtaria.com.hexahome;

/** Application resource IDs. */
public final class R {
    private R() {
    }

    /** Colour resources. */
    public static final class color {
        public static int background = 0x7f06001d;
        public static int primary = 0x7f0602ee;
        public static int primary_dark = 0x7f0602ef;

        private color() {
        }
    }

    /** Drawable resources. */
    public static final class drawable {
        public static int ic_launcher = 0x7f080092;

        private drawable() {
        }
    }

    /** View ID resources. */
    public static final class id {
        public static int progress = 0x7f090142;
        public static int web = 0x7f0901c1;

        private id() {
        }
    }

    /** Layout resources. */
    public static final class layout {
        public static int activity_main = 0x7f0c001c;

        private layout() {
        }
    }

    /** String resources. */
    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int start_url = 0x7f0f00b2;

        private string() {
        }
    }

    /** Theme and widget style resources. */
    public static final class style {
        public static int Theme_HexaProperty = 0x7f100227;

        private style() {
        }
    }

    /** XML configuration resources. */
    public static final class xml {
        public static int network_security_config = 0x7f120000;

        private xml() {
        }
    }
}
