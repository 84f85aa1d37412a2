package com.dordalia.mviewer;

public final class R {

    private R() {}

    public static final class array {
        private array() {}
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;
        public static int bundled_libs = 0x7f010000;
    }

    public static final class color {
        private color() {}
        public static int splash_bg = 0x7f030006;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7f050013;
        public static int splash_logo = 0x7f050014;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class string {
        private string() {}
        public static int use_local_qt_libs = 0x7f0a000c;
        public static int system_libs_prefix = 0x7f0a000b;
        public static int bundle_local_qt_libs = 0x7f0a0001;
        public static int fatal_error_msg = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}
        public static int qtprovider_paths = 0x7f0d0000;
    }
}
