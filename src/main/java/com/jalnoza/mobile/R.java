package com.jalnoza.mobile;

public final class R {
    public static final class drawable {
        public static final int chamber_stars = 0x7f010000;
        public static final int orb = 0x7f010001;
    }
    public static final class raw {
        public static final int reactor_repair = 0x7f020000;
        public static final int reactor_soundscape = 0x7f020001;
        public static final int reactor_surge = 0x7f020002;
        public static final int reactor_yellow_alert = 0x7f020003;
    }
}
