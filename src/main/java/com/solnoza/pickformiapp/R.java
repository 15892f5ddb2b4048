package com.solnoza.pickformiapp;

public final class R {
    private R() {
    }

    public static final class attr {

        public static int colorAccent = 2130903126;

        public static int colorPrimary = 2130903133;

        public static int colorPrimaryDark = 2130903134;

        private attr() {
        }
    }

    public static final class color {

        public static int colorAccent = 2131034153;

        public static int colorPrimary = 2131034154;

        public static int colorPrimaryDark = 2131034155;

        public static int ic_launcher_background = 2131034177;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_add_person = 2131165292;

        public static int ic_launcher_foreground = 2131165293;

        public static int ic_one = 2131165294;

        public static int ic_vote = 2131165295;

        private drawable() {
        }
    }

    public static final class id {

        public static int thinkbarWebview = 2131230902;

        public static int webview_frame = 2131230918;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_background = 2131492865;

        public static int ic_launcher_foreground = 2131492866;

        public static int ic_launcher_monochrome = 2131492867;

        public static int ic_launcher_round = 2131492868;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 2131623964;

        public static int default_web_client_id = 2131623983;

        public static int firebase_database_url = 2131623985;

        public static int gcm_defaultSenderId = 2131623986;

        public static int google_api_key = 2131623987;

        public static int google_app_id = 2131623988;

        public static int google_crash_reporting_api_key = 2131623989;

        public static int google_storage_bucket = 2131623990;

        public static int msg_id_fmt = 2131623991;

        public static int msg_token_fmt = 2131623992;

        public static int project_id = 2131623993;

        private string() {
        }
    }

    public static final class style {

        public static int AppTheme = 2131689477;

        private style() {
        }
    }

    public static final class styleable {

        public static int Theme_colorAccent;

        public static int Theme_colorPrimary = 1;

        public static int Theme_colorPrimaryDark = 2;

        public static int[] Theme = {
                0x7f030056, 0x7f03005d, 0x7f03005e
        };

        private styleable() {
        }
    }

    public static final class xml {

        public static int network_security_config = 2131820544;

        private xml() {
        }
    }
}
