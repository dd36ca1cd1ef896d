package com.ralrelio.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f060064;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
    }
    public static final class color {
        private color() {}
        public static int bg     = 0x7f040021;
        public static int accent = 0x7f040018;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d0021;
    }
    public static final class style {
        private style() {}
        public static int Theme_RalreLio = 0x7f0e010e;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}
