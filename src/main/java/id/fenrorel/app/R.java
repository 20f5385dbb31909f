package id.fenrorel.app;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f12001c;
        public static int offline = 0x7f1200b9;
        public static int update_title = 0x7f1200c6;

        private string() {
        }
    }

    public static final class color {
        public static int fenrorel_black = 0x7f06003b;
        public static int fenrorel_canvas = 0x7f06003c;
        public static int fenrorel_gold = 0x7f06003d;
        public static int fenrorel_red = 0x7f06003e;
        public static int white = 0x7f060315;

        private color() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f150000;
        public static int file_paths = 0x7f150001;
        public static int network_security_config = 0x7f150002;

        private xml() {
        }
    }

    public static final class id {
        public static int appContent = 0x7f0a004c;
        public static int bottomNav = 0x7f0a005a;
        public static int lockHost = 0x7f0a00e4;
        public static int nativeHost = 0x7f0a0120;
        public static int windowRoot = 0x7f0a01d4;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;

        private layout() {
        }
    }

    public static final class drawable {
        public static int brand_horizontal_dark = 0x7f080079;
        public static int brand_horizontal_light = 0x7f08007a;
        public static int cygap_icon = 0x7f080098;
        public static int cygap_launcher_background = 0x7f080099;
        public static int cygap_mark = 0x7f08009a;
        public static int cygap_splash = 0x7f08009b;
        public static int cygap_wordmark = 0x7f08009c;
        public static int ic_chat_notification = 0x7f0800ad;
        public static int ic_launcher_foreground = 0x7f0800b1;
        public static int splash_logo = 0x7f080104;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int cygap_chat_received = 0x7f110000;
        public static int cygap_chat_sent = 0x7f110001;

        private raw() {
        }
    }

    public static final class font {
        public static int inter = 0x7f090000;

        private font() {
        }
    }

    public static final class style {
        public static int Theme_FENROREL = 0x7f130228;
        public static int Theme_FENROREL_Splash = 0x7f130229;
        public static int Theme_CyGap_Chat = 0x7f13022a;

        private style() {
        }
    }
}
