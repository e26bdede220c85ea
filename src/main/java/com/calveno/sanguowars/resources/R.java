package com.calveno.sanguowars.resources;

public final class R {

    private R() {}

    public static final class drawable {
        public static final int mz_push_notification_small_icon = 0x7f050015;
        public static final int status_icon = 0x7f050022;
        public static final int status_icon_l = 0x7f050023;

        private drawable() {}
    }

    public static final class id {
        public static final int express_container = 0x7f06003b;
        public static final int lv_dislike_custom = 0x7f060049;

        private id() {}
    }

    public static final class layout {
        public static final int activity_native_express_banner = 0x7f080000;
        public static final int dlg_dislike_custom = 0x7f080004;

        private layout() {}
    }

    public static final class string {
        public static final int umeng_app_key = 0x7f0a0024;
        public static final int umeng_message_secret = 0x7f0a0025;

        private string() {}
    }

    public static final class xml {
        public static final int cloud_config_parms = 0x7f0d0000;
        public static final int file_paths = 0x7f0d0001;
        public static final int net_config = 0x7f0d0002;
        public static final int network_config = 0x7f0d0003;

        private xml() {}
    }
}
