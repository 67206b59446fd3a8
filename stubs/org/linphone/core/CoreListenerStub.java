/* Stand-in for Linphone's core listener (see Core): override what you need. */
package org.linphone.core;

public class CoreListenerStub {
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
