package io.github.quatetix.keyboard;

/**
 * App resource IDs.
 */
public final class R {
    private R() {}

    public static final class id {
        public static int typing_demo = 0x7f030000;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f050000;

        public static int qwerty = 0x7f050001;

        private string() {}
    }

    public static final class style {
        public static int Theme_Aurora = 0x7f060000;

        public static int Theme_Aurora_InputMethod = 0x7f060001;

        private style() {}
    }

    public static final class xml {
        public static int input_method = 0x7f070001;

        public static int data_extraction_rules = 0x7f070000;

        private xml() {}
    }

    public static final class color {
        public static int aurora_accent = 0x7f010000;

        public static int aurora_background = 0x7f010001;

        public static int aurora_surface = 0x7f010007;

        public static int aurora_elevated = 0x7f010003;

        public static int aurora_border = 0x7f010002;

        public static int aurora_text = 0x7f010008;

        public static int aurora_secondary = 0x7f010006;

        public static int aurora_navigation = 0x7f010004;

        public static int aurora_on_accent = 0x7f010005;

        private color() {}
    }

    public static final class drawable {
        public static int ic_aurora_foreground = 0x7f020003;

        public static int ic_aurora_background = 0x7f020002;

        public static int ic_aurora_monochrome = 0x7f020004;

        public static int ic_aurora_notification = 0x7f020005;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_aurora = 0x7f040000;

        private mipmap() {}
    }
}
