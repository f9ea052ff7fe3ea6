package eu.minovo.orderterminal;

/** Minimal Android resource table. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_background = 0x7f050021;
    }

    public static final class drawable {
        private drawable() {}
        public static int brand_mark = 0x7f07004f;
        public static int ic_launcher = 0x7f070058;
    }

    public static final class string {
        private string() {}
        public static int loading = 0x7f0c001d;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0005;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0f0000;
        public static int update_paths = 0x7f0f0001;
    }
}
