package com.pedro.library;

public final class R {
    private R() {}

    public static final class attr {

        private attr() {}

        public static int aspectRatioMode = 0x7f03002d;
        public static int isFlipHorizontal = 0x7f03009d;
        public static int isFlipVertical = 0x7f03009e;
    }

    public static final class id {

        private id() {}

        public static int adjust = 0x7f08003b;
        public static int fill = 0x7f08005f;
        public static int none = 0x7f080077;
    }

    public static final class styleable {

        private styleable() {}

        public static int[] OpenGlView = {0x7f03002d, 0x7f03009d, 0x7f03009e};
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;
    }
}
