/*
 * Subclass of WebRTC's SurfaceViewRenderer that adds no behavior; both constructors pass straight
 * to the superclass, and the AttributeSet one allows inflation from layout XML.
 */
package com.allatia.cast.webrtc;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

/**
 * A video renderer based on {@link SurfaceViewRenderer}.
 */
public class SurfaceView extends SurfaceViewRenderer {
    public SurfaceView(final Context context) {
        super(context);
    }

    public SurfaceView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
