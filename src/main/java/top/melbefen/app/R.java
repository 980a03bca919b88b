package top.melbefen.app;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class color {
        public static int brand = 0x7f020002;
        public static int cream = 0x7f020005;
        public static int ic_launcher_background = 0x7f020006;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_Hongqi = 0x7f0a000a;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_logo = 0x7f040007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }
}
