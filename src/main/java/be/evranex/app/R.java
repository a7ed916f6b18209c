package be.evranex.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131296256;
        public static int tagline = 2131296297;
        public static int server_label = 2131296295;
        public static int server_hint = 2131296294;
        public static int scan = 2131296292;
        public static int or_code = 2131296286;
        public static int code_hint = 2131296258;
        public static int go = 2131296278;
        public static int doctor = 2131296277;
        public static int bad_qr = 2131296257;
        public static int scan_failed = 2131296293;
        public static int other_server_title = 2131296290;
        public static int other_server_msg = 2131296288;
        public static int other_server_open = 2131296289;
        public static int other_server_cancel = 2131296287;
        public static int need_server = 2131296285;
        public static int need_code = 2131296284;
        public static int test_mode = 2131296298;
        public static int leave_no = 2131296279;
        public static int leave_title = 2131296280;
        public static int leave_yes = 2131296281;
        public static int load_error = 2131296282;
        public static int mic_denied = 2131296283;
        public static int retry = 2131296291;

        private string() {}
    }

    public static final class id {
        public static int root = 2131034193;
        public static int server = 2131034195;
        public static int scan = 2131034194;
        public static int code = 2131034163;
        public static int go = 2131034174;
        public static int doctor = 2131034166;
        public static int test_mode = 2131034206;
        public static int error = 2131034168;
        public static int error_text = 2131034169;
        public static int retry = 2131034189;
        public static int web = 2131034215;

        private id() {}
    }

    public static final class layout {
        public static int main = 2131165185;
        public static int web = 2131165192;

        private layout() {}
    }

    public static final class color {
        public static int accent = 2130837504;
        public static int ink = 2130837517;
        public static int muted = 2130837519;
        public static int line = 2130837518;
        public static int card = 2130837505;
        public static int paper = 2130837522;
        public static int warn = 2130837525;
        public static int warn_bg = 2130837526;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {}
    }

    public static final class drawable {
        public static int btn_outline = 2130968576;
        public static int btn_primary = 2130968577;
        public static int field = 2130968597;
        public static int ic_launcher_foreground = 2130968600;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;

        private xml() {}
    }
}
