package com.galnetra.mini4wdgp.resources;

public final class R {

    private R() { }

    public static final class drawable {

        private drawable() { }

        public static final int app_icon = 2130968577;
        public static final int appicon_notification_mono = 2130968578;
    }
}
