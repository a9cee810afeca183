package xin.coren.yipharm;

/** Application-local resource IDs. */
public final class R {

    private R() { }

    public static final class drawable {
        public static int ic_app_logo = 0x7f040000;
        public static int ic_launcher_bg = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_stat_yipharm = 0x7f040009;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        private string() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
        private xml() { }
    }
}
