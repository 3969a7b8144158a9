package com.mivorio.dev24957.app175583;

/** App-wide service, created once when the application starts. */
public final class StartupService {

    public static final class Holder {
        public static final StartupService INSTANCE = new StartupService();
    }

    private StartupService() {
    }
}
