/*
 * Each getEglBase() call creates and returns a new EglBase instance.
 */
package com.allatia.cast.webrtc;

import org.webrtc.EglBase;

public class EglBaseProvider {

    public EglBase getEglBase() {
        return EglBase.create();
    }

}
