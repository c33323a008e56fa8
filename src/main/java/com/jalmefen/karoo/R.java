package com.jalmefen.karoo;

public final class R {
    private R() {}

    public static final class id {
        public static int code = 2131230790;
        public static int link = 2131230819;
        public static int message = 2131230822;
        public static int status = 2131230865;
        public static int unlink = 2131230894;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int code_hint = 2131558436;
        public static int extension_name = 2131558437;
        public static int instructions = 2131558438;
        public static int invalid_code = 2131558439;
        public static int link = 2131558440;
        public static int link_failed = 2131558441;
        public static int linked_message = 2131558442;
        public static int linking = 2131558443;
        public static int privacy = 2131558444;
        public static int rate_limited = 2131558445;
        public static int status_linked = 2131558448;
        public static int status_not_linked = 2131558449;
        public static int title = 2131558450;
        public static int unlink = 2131558451;
        public static int unlinked_in_app = 2131558452;
        public static int unlinked_message = 2131558453;
        private string() {}
    }

    public static final class xml {
        public static int extension_info = 2131755008;
        private xml() {}
    }
}
