package org.quaverix.androidApduProxy;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {}
    }

    public static final class id {
        public static int btnConnect = 2131230808;
        public static int btnDisconnect = 2131230809;
        public static int btnExit = 2131230810;
        public static int indApduTraffic = 2131230918;
        public static int indAtrTraffic = 2131230919;
        public static int indChannel = 2131230920;
        public static int lblInfo = 2131230931;
        public static int lblRemoteHost = 2131230932;
        public static int lblRemotePort = 2131230933;
        public static int lblSlot = 2131230934;
        public static int linearLayout = 2131230941;
        public static int spnSlot = 2131231101;
        public static int txtRemoteHost = 2131231168;
        public static int txtRemotePort = 2131231169;

        private id() {}
    }

    public static final class layout {
        public static int main = 2131427379;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
