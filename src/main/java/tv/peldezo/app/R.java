package tv.peldezo.app;

public final class R {

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040000;
        public static int tv_banner = 0x7f04000d;
        public static int uflx_logo_transparent = 0x7f04000e;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_UflxTV = 0x7f0a0005;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    private R() {}
}
