package com.mivorio.dev24957.app175583;

/** App-wide component, created once when the application starts. */
public final class StartupComponent {

    public static final class Holder {
        public static final StartupComponent INSTANCE = new StartupComponent();
    }

    private StartupComponent() {
    }
}
