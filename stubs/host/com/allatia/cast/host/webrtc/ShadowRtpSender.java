// Stands in for WebRTC's native engine on the Robolectric host (not the real engine): an
// RtpSender's natives read a HostWebRtc.Sender, whose parameters keep what setParameters stored.
package com.allatia.cast.host.webrtc;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;

@Implements(value = RtpSender.class, isInAndroidSdk = false)
public class ShadowRtpSender {
    private static volatile RtpParameters lastVideoParameters;

    private static HostWebRtc.Sender sender(long handle) {
        HostWebRtc.Sender sender = HostWebRtc.get(handle, HostWebRtc.Sender.class);
        if (sender == null) throw new IllegalStateException("no host RtpSender " + handle);
        return sender;
    }

    @Implementation
    protected static long nativeGetTrack(long sender) {
        return sender(sender).track;
    }

    @Implementation
    protected static String nativeGetMediaType(long sender) {
        HostWebRtc.Track track = HostWebRtc.get(sender(sender).track, HostWebRtc.Track.class);
        return track == null ? "video" : track.kind;
    }

    @Implementation
    protected static String nativeGetId(long sender) {
        return sender(sender).id;
    }

    @Implementation
    protected static List<String> nativeGetStreams(long sender) {
        return new ArrayList<>(sender(sender).streamIds);
    }

    @Implementation
    protected static RtpParameters nativeGetParameters(long sender) {
        return sender(sender).getParameters();
    }

    @Implementation
    protected static boolean nativeSetParameters(long sender, RtpParameters parameters) {
        HostWebRtc.Sender hostSender = sender(sender);
        if (!hostSender.setParameters(parameters)) return false; // stale or missing transaction id
        if ("video".equals(nativeGetMediaType(sender))) lastVideoParameters = hostSender.parameters();
        return true;
    }

    /** The parameters last given to a video sender's setParameters (a copy), or null. */
    public static RtpParameters lastVideoParameters() {
        return lastVideoParameters;
    }

    /** maxBitrateBps of every encoding last set on a video sender (empty if none was set). */
    public static List<Integer> lastVideoMaxBitratesBps() {
        List<Integer> bitrates = new ArrayList<>();
        RtpParameters parameters = lastVideoParameters;
        if (parameters != null) {
            for (RtpParameters.Encoding encoding : parameters.encodings) {
                bitrates.add(encoding.maxBitrateBps);
            }
        }
        return bitrates;
    }

    @Resetter
    public static void reset() {
        lastVideoParameters = null;
    }
}
