// Stand-in for the ad SDK's settings (ad services are not rebuilt here).
package com.mivorio.dev24957.app175583;

public final class AdSettings {

    public enum AdPlacement { CONTENT }

    private AdSettings() {
    }
}
