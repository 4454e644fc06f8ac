// Stands in for WebRTC's native engine on the Robolectric host (not the real engine): the
// library "loads" without libjingle_peerconnection_so, so PeerConnectionFactory.initialize runs
// as is (its own native calls are no-ops in the instrumented org.webrtc package).
package com.allatia.cast.host.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.webrtc.NativeLibrary$DefaultLoader", isInAndroidSdk = false)
public class ShadowNativeLibraryLoader {

    @Implementation
    protected boolean load(String name) {
        return true;
    }
}
