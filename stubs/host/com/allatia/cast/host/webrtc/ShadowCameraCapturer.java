// Stands in for WebRTC's native engine on the Robolectric host (not the real engine): the camera
// capturer that Camera2Enumerator.createCapturer returns (Camera2Capturer -> CameraCapturer)
// starts, stops and switches without opening a camera device; no frames are produced. Its real
// constructor and initialize run (they need Camera2Enumerator to see the camera).
package com.allatia.cast.host.webrtc;

import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer.CameraSwitchHandler;
import org.webrtc.CapturerObserver;

@Implements(className = "org.webrtc.CameraCapturer", isInAndroidSdk = false)
public class ShadowCameraCapturer {
    private static volatile boolean capturing;
    private static volatile String currentCamera;
    private static volatile boolean frontCamera;
    private static volatile int switchCount;
    private static volatile int[] captureFormat;

    @RealObject
    private Object realObject;

    @Implementation
    protected void startCapture(int width, int height, int framerate) {
        CapturerObserver observer = ReflectionHelpers.getField(realObject, "capturerObserver");
        if (observer == null) {
            throw new RuntimeException("CameraCapturer must be initialized before calling startCapture.");
        }
        captureFormat = new int[] {width, height, framerate};
        setCamera(ReflectionHelpers.getField(realObject, "cameraName"));
        capturing = true;
        observer.onCapturerStarted(true);
    }

    @Implementation
    protected void stopCapture() {
        if (!capturing) return;
        capturing = false;
        CapturerObserver observer = ReflectionHelpers.getField(realObject, "capturerObserver");
        if (observer != null) observer.onCapturerStopped();
    }

    @Implementation
    protected void switchCamera(CameraSwitchHandler handler) {
        switchTo(handler, null);
    }

    @Implementation
    protected void switchCamera(CameraSwitchHandler handler, String cameraName) {
        switchTo(handler, cameraName);
    }

    private void switchTo(CameraSwitchHandler handler, String cameraName) {
        CameraEnumerator enumerator = ReflectionHelpers.getField(realObject, "cameraEnumerator");
        String[] names = enumerator.getDeviceNames();
        String error = null;
        if (names.length < 2) {
            error = "No camera to switch to.";
        } else if (!capturing) {
            error = "switchCamera: camera is not running.";
        } else if (cameraName != null && !Arrays.asList(names).contains(cameraName)) {
            error = "Attempted to switch to unknown camera device " + cameraName;
        }
        if (error != null) {
            if (handler != null) handler.onCameraSwitchError(error);
            return;
        }
        if (cameraName == null) {
            String current = ReflectionHelpers.getField(realObject, "cameraName");
            cameraName = names[(Arrays.asList(names).indexOf(current) + 1) % names.length];
        }
        setCamera(cameraName);
        switchCount++;
        if (handler != null) handler.onCameraSwitchDone(frontCamera);
    }

    private void setCamera(String cameraName) {
        ReflectionHelpers.setField(realObject, "cameraName", cameraName);
        CameraEnumerator enumerator = ReflectionHelpers.getField(realObject, "cameraEnumerator");
        currentCamera = cameraName;
        frontCamera = enumerator.isFrontFacing(cameraName);
    }

    /** Whether a camera capturer is capturing (started and not stopped). */
    public static boolean isCapturing() {
        return capturing;
    }

    /** Name of the camera last started or switched to, or null. */
    public static String currentCameraName() {
        return currentCamera;
    }

    /** Whether the current camera is front facing (per Camera2Enumerator). */
    public static boolean isFrontCamera() {
        return frontCamera;
    }

    public static int switchCount() {
        return switchCount;
    }

    /** {width, height, framerate} of the last startCapture, or null. */
    public static int[] captureFormat() {
        return captureFormat;
    }

    @Resetter
    public static void reset() {
        capturing = false;
        currentCamera = null;
        frontCamera = false;
        switchCount = 0;
        captureFormat = null;
    }
}
