/* Stand-in for Linphone's call parameters (see Core). */
package org.linphone.core;

public class CallParams {
    private boolean video;

    public void enableVideo(boolean enable) {
        video = enable;
    }

    public boolean videoEnabled() {
        return video;
    }
}
