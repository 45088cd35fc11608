package icu.shard.reader;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_back = 2130968576;
        public static int ic_send = 2130968577;
        public static int ic_close = 2130968583;
        public static int ic_dark_mode = 2130968584;
        public static int ic_edit = 2130968585;
        public static int ic_file = 2130968586;
        public static int ic_gem = 2130968587;
        public static int ic_launcher_background = 2130968588;
        public static int ic_light_mode = 2130968589;
        public static int ic_next = 2130968590;
        public static int ic_paste = 2130968591;
        public static int ic_pause = 2130968592;
        public static int ic_play = 2130968593;
        public static int ic_prev = 2130968594;
        public static int ic_restart = 2130968595;
        public static int ic_settings = 2130968596;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int read_with_shard = 2131296334;
    }
    public static final class style {
        private style() {}
        public static int Theme_ShardReader = 2131361800;
    }
}
