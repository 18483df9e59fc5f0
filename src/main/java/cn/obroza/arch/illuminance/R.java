package cn.obroza.arch.illuminance;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int app_name_with_version = 0x7f030001;
        public static final int launcher_wordmark = 0x7f030002;
    }

    public static final class color {
        public static final int launcher_background = 0x7f010000;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_foreground = 0x7f020001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
