/*
 * Picks a camera through the Camera2 enumerator and returns its capturer, preferring a back-facing
 * camera unless the front one is requested; returns null if no camera yields a capturer.
 */
package com.allatia.cast.webrtc;

import android.content.Context;
import android.support.annotation.Nullable;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

class VideoCapturerFactory {

	private VideoCapturerFactory() {
	}

	@Nullable
	public static VideoCapturer create(final Context context,
									   final boolean frontCamera) {
		return create(new Camera2Enumerator(context), frontCamera);
	}

	@Nullable
	private static VideoCapturer create(final CameraEnumerator enumerator,
										final boolean frontCamera) {
		final String[] deviceNames = enumerator.getDeviceNames();

		// First, try to find back facing camera
		if (!frontCamera) {
			for (final String deviceName : deviceNames) {
				if (enumerator.isBackFacing(deviceName)) {
					final CameraVideoCapturer cameraVideoCapturer = enumerator.createCapturer(deviceName, null);
					// A null capturer moves on to the next back-facing device rather than ending
					// the search.
					if (cameraVideoCapturer != null) return cameraVideoCapturer;
				}
			}
		}

		// Second, try to find front facing camera
		for (final String deviceName : deviceNames) {
			// This loop is also the fallback when back cameras are absent or fail; e.g.
			// frontCamera false with only a front camera returns the front capturer.
			if (!enumerator.isBackFacing(deviceName)) {
				final CameraVideoCapturer cameraVideoCapturer = enumerator.createCapturer(deviceName, null);
				if (cameraVideoCapturer != null) return cameraVideoCapturer;
			}
		}

		return null;
	}
}
