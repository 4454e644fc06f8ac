// Stands in for WebRTC's native engine on the Robolectric host (not the real engine): screen
// capture starts and stops without a MediaProjection or a virtual display; no frames are
// produced. The real constructor, initialize and dispose run.
package com.allatia.cast.host.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.CapturerObserver;
import org.webrtc.ScreenCapturerAndroid;

@Implements(value = ScreenCapturerAndroid.class, isInAndroidSdk = false)
public class ShadowScreenCapturerAndroid {
    private static volatile boolean capturing;
    private static volatile int[] captureFormat;

    @RealObject
    private ScreenCapturerAndroid realObject;

    private CapturerObserver observer() {
        if (ReflectionHelpers.<Boolean>getField(realObject, "isDisposed")) {
            throw new RuntimeException("capturer is disposed.");
        }
        return ReflectionHelpers.getField(realObject, "capturerObserver");
    }

    @Implementation
    protected void startCapture(int width, int height, int framerate) {
        CapturerObserver observer = observer();
        ReflectionHelpers.setField(realObject, "width", width);
        ReflectionHelpers.setField(realObject, "height", height);
        captureFormat = new int[] {width, height, framerate};
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Implementation
    protected void stopCapture() {
        CapturerObserver observer = observer();
        if (!capturing) return;
        capturing = false;
        observer.onCapturerStopped();
    }

    @Implementation
    protected void changeCaptureFormat(int width, int height, int framerate) {
        observer();
        captureFormat = new int[] {width, height, framerate};
    }

    /** Whether a screen capturer is capturing (started and not stopped). */
    public static boolean isCapturing() {
        return capturing;
    }

    /** {width, height, framerate} of the last startCapture / changeCaptureFormat, or null. */
    public static int[] captureFormat() {
        return captureFormat;
    }

    @Resetter
    public static void reset() {
        capturing = false;
        captureFormat = null;
    }
}
