/*
 * Wraps the platform noise suppressor and gain control. create() refuses when neither exists, and
 * setNS and setAGC record which effects are wanted. attachAudioSession builds and enables those
 * effects on a recording session, and release frees them.
 */
package com.netease.LSMediaCapture;

import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * The platform's noise suppression and gain control on a recording session.
 */
final class AudioEffects {
    private boolean ns;
    private boolean agc;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;

    /**
     * Null when the platform has neither effect.
     */
    static AudioEffects create() {
        if (!NoiseSuppressor.isAvailable() && !AutomaticGainControl.isAvailable()) {
            return null;
        }
        return new AudioEffects();
    }

    /**
     * Read only by attachAudioSession, so this must be called before attaching to take effect.
     */
    void setNS(boolean enabled) {
        ns = enabled;
    }

    void setAGC(boolean enabled) {
        agc = enabled;
    }

    /**
     * Turns the wanted effects on for the recording with this session id.
     */
    void attachAudioSession(int sessionId) {
        // Availability is checked again for each effect, since create() only ensures that at least
        // one exists.
        if (ns && NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(sessionId);
            // Creation may give null, in which case that effect is simply left off.
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        }
        if (agc && AutomaticGainControl.isAvailable()) {
            gainControl = AutomaticGainControl.create(sessionId);
            if (gainControl != null) {
                gainControl.setEnabled(true);
            }
        }
    }

    /**
     * Each effect is released at most once, since its field is cleared right after.
     */
    void release() {
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (gainControl != null) {
            gainControl.release();
            gainControl = null;
        }
    }
}
