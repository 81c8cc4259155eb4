package com.zennelin.tvremote;

/**
 * Resource ids.
 */
public final class R {
    private R() { }

    public static final class mipmap {
        private mipmap() { }

        /** Launcher icon resource id. */
        public static int ic_launcher = 0x7f010000;
    }
}
