// Stands in for WebRTC's native engine on the Robolectric host (not the real engine): a track's
// natives read a HostWebRtc.Track (id, kind, enabled).
package com.allatia.cast.host.webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.MediaStreamTrack;

@Implements(value = MediaStreamTrack.class, isInAndroidSdk = false)
public class ShadowMediaStreamTrack {

    @Implementation
    protected static String nativeGetId(long track) {
        HostWebRtc.Track hostTrack = HostWebRtc.get(track, HostWebRtc.Track.class);
        return hostTrack == null ? null : hostTrack.id;
    }

    @Implementation
    protected static String nativeGetKind(long track) {
        HostWebRtc.Track hostTrack = HostWebRtc.get(track, HostWebRtc.Track.class);
        return hostTrack == null ? null : hostTrack.kind;
    }

    @Implementation
    protected static boolean nativeGetEnabled(long track) {
        HostWebRtc.Track hostTrack = HostWebRtc.get(track, HostWebRtc.Track.class);
        return hostTrack != null && hostTrack.enabled;
    }

    @Implementation
    protected static boolean nativeSetEnabled(long track, boolean enabled) {
        HostWebRtc.Track hostTrack = HostWebRtc.get(track, HostWebRtc.Track.class);
        if (hostTrack == null) return false;
        hostTrack.enabled = enabled;
        return true;
    }

    @Implementation
    protected static MediaStreamTrack.State nativeGetState(long track) {
        // Always LIVE in this stub, while the real engine reports ENDED once the track has ended.
        return MediaStreamTrack.State.LIVE;
    }
}
