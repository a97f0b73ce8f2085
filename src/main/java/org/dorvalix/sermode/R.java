package org.dorvalix.sermode;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130771968;
        public static final int ic_stat_download = 2130771969;
    }

    public static final class string {
        public static final int recovery_shortcut = 2130837504;
    }

    public static final class xml {
        public static final int shortcuts = 2130903040;
    }
}
