package cz.quadenex.app;

public final class R {
    private R() {}

    public static final class color {

        private color() {}

        public static int brand_plate = 0x7f050021;
        public static int ink = 0x7f05003d;
        public static int page = 0x7f05004c;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_foreground = 0x7f070060;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {

        private style() {}

        public static int Theme_Quadenex = 0x7f0f0112;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 0x7f110000;
        public static int network_security_config = 0x7f110002;
    }
}
