package com.zalvono.sylibx.sydownloadmanager;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher = 0x7f080116;

        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 0x7f130026;
        public static final int channel_name = 0x7f13006e;

        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f14000b;
        public static final int AppTheme = 0x7f14001a;

        private style() {}
    }
}
