package co.evralin.app;

public final class R {
    public static final class color {
        public static int ic_launcher_background = 2131034183;
        private color() {}
    }

    public static final class drawable {
        public static int splash = 2131165317;
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_incoming_call = 2131427356;
        private layout() {}
    }

    public static final class id {
        public static int call_answer = 2131230795;
        public static int call_decline = 2131230797;
        public static int call_caller = 2131230796;
        private id() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;
        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme_NoActionBarLaunch = 2131689480;
        public static int AppTheme_IncomingCall = 2131689478;
        private style() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int package_name = 2131624003;
        public static int title_activity_main = 2131624007;
        public static int default_notification_channel_id = 2131623992;
        public static int gcm_defaultSenderId = 2131623997;
        public static int google_api_key = 2131623998;
        public static int google_app_id = 2131623999;
        public static int google_crash_reporting_api_key = 2131624000;
        public static int google_storage_bucket = 2131624001;
        public static int project_id = 2131624004;
        private string() {}
    }

    private R() {}
}
