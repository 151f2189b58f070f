package com.daltezo.tabstudio;

public final class R {
    private R() {}

    public static final class color {
        public static int tabstudio_background = 0x7f02000a;
        public static int tabstudio_orange = 0x7f02000b;
        public static int tabstudio_white = 0x7f02000c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        public static int ic_notification = 0x7f040007;
        public static int songuno_icon = 0x7f040015;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int device_recognition_channel = 0x7f08000a;
        public static int device_recognition_notification = 0x7f08000b;

        private string() {}
    }

    public static final class style {
        public static int Theme_TabStudio = 0x7f090005;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;

        private xml() {}
    }
}
