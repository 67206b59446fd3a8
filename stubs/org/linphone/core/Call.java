/*
 * Stand-in for Linphone's call (see Core): moves through its states and tells the core's
 * listeners of each change.
 */
package org.linphone.core;

public class Call {
    /**
     * Only six states; Linphone's Call.State also has others, such as OutgoingProgress,
     * StreamsRunning and Error.
     */
    public enum State {
        IncomingReceived, OutgoingInit, Connected, Paused, End, Released
    }

    private final Core core;
    private final Address remoteAddress;
    private final CallParams params;
    State state;

    Call(Core core, Address remoteAddress, CallParams params) {
        this.core = core;
        this.remoteAddress = remoteAddress;
        this.params = params;
    }

    public State getState() {
        return state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public CallParams getParams() {
        return params;
    }

    public void accept() {
        if (state == State.IncomingReceived) {
            core.changeState(this, State.Connected, "Connected");
        }
    }

    public void terminate() {
        if (state != State.End && state != State.Released) {
            core.changeState(this, State.End, "Call terminated");
            core.changeState(this, State.Released, "Call released");
        }
    }
}
