package id.roomx.panel;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ink = 0x7f050035;
        public static int navy_card = 0x7f050042;
        public static int white = 0x7f05005d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f07005d;
        public static int sph_mark = 0x7f07006c;
        public static int sph_logo = 0x7f07006b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_RoomXPanel = 0x7f0f010e;
    }
    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f110000;
    }

    public static final class font {
        private font() {}
        public static int ibm_plex_sans_regular = 0x7f080002;
        public static int ibm_plex_sans_medium  = 0x7f080001;
        public static int ibm_plex_sans_semibold = 0x7f080003;
        public static int ibm_plex_sans_bold    = 0x7f080000;
    }
}
