package com.tornelin.home;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f040002;
        public static int ic_launcher_background = 0x7f040003;
        public static int ic_launcher_foreground = 0x7f040004;
        public static int ic_launcher_monochrome = 0x7f040005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090000;
        public static int keeper_about = 0x7f090001;
        public static int keeper_name = 0x7f090002;
        public static int saver_name = 0x7f090003;
    }

    public static final class style {
        private style() {}

        public static int Home = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        public static int keeper = 0x7f0c0000;
    }
}
