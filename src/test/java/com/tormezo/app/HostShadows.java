package com.tormezo.app;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/** The host's part: Robolectric shadows that robolectric.properties names for the app's runs and tests. */
public class HostShadows {

    /**
     * android-gif-drawable decodes through an Android-only native library that a JVM cannot load, so under
     * Robolectric no GIF opens, and opening one fails as for an unreadable file (an IOException).
     */
    @Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
    public static class GifInfoHandleShadow {

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static long openFile(String filePath) throws IOException {
            throw new IOException("GIF decoding needs a native library that the host lacks: " + filePath);
        }
    }

    /** Robolectric's own TabHost shadow neither lays out the tab strip nor switches the content: the real one runs. */
    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
