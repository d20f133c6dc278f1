package com.ralrevio.connector;

public final class R {
    public static final class attr {
    }
    public static final class bool {
                public static int ga_autoActivityTracking=0x7f040000;
                public static int ga_reportUncaughtExceptions=0x7f040001;
                public static int ga_debug=0x7f040002;
    }
    public static final class drawable {
                public static int ic_launcher=0x7f020000;
    }
    public static final class string {
                public static int ga_trackingId=0x7f030001;
                public static int app_name=0x7f030000;
    }
    public static final class style {
    	
        public static int AppBaseTheme=0x7f050000;
        public static int AppTheme=0x7f050001;
    }
}
