// Stands in for WebRTC's native engine on the Robolectric host (not the real engine): calls the
// @Resetter of each host WebRTC shadow after every test. Robolectric runs resetters only through
// a ShadowProvider, so this one must be registered in
// META-INF/services/org.robolectric.internal.ShadowProvider on the test class path. The shadows
// themselves are listed in robolectric.properties (shadows=).
package com.allatia.cast.host.webrtc;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class HostWebRtcShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowPeerConnectionFactory.reset();
        ShadowRtpSender.reset();
        ShadowCameraCapturer.reset();
        ShadowScreenCapturerAndroid.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
