/*
 * Stand-in for Linphone's SIP core (org.linphone.core), which can't be had here. It holds only the
 * members that this project calls, keeps their state for real (listeners, calls, video windows,
 * microphone) and tells each listener of every call state change. It sends nothing over a network.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Core {
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private Object videoWindow;
    private Object previewWindow;
    private boolean mic = true;

    Core() {
    }

    /** Nothing to start: the stand-in has no network or media engine. */
    public void start() {
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public void setNativeVideoWindowId(Object window) {
        videoWindow = window;
    }

    public Object getNativeVideoWindowId() {
        return videoWindow;
    }

    public void setNativePreviewWindowId(Object window) {
        previewWindow = window;
    }

    public Object getNativePreviewWindowId() {
        return previewWindow;
    }

    public void enableMic(boolean enable) {
        mic = enable;
    }

    public boolean micEnabled() {
        return mic;
    }

    /** The newest call that has not ended, or null. */
    public Call getCurrentCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public Address interpretUrl(String url) {
        return new Address(url.startsWith("sip:") ? url : "sip:" + url);
    }

    public CallParams createCallParams(Call call) {
        return new CallParams();
    }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        return addCall(new Call(this, address, params), Call.State.OutgoingInit, "Starting outgoing call");
    }

    /** Stand-in only: the far end (the door station) rings in. It hangs up with terminate(). */
    public Call receiveCall(String from) {
        CallParams params = new CallParams();
        params.enableVideo(true);
        return addCall(new Call(this, interpretUrl(from), params), Call.State.IncomingReceived, "Incoming call");
    }

    private Call addCall(Call call, Call.State state, String message) {
        calls.add(call);
        changeState(call, state, message);
        return call;
    }

    void changeState(Call call, Call.State state, String message) {
        call.state = state;
        if (state == Call.State.Released) {
            calls.remove(call);
        }
        // Listeners hear each change at once here; Linphone reports changes from iterate().
        for (CoreListenerStub listener : new ArrayList<>(listeners)) {
            listener.onCallStateChanged(this, call, state, message);
        }
    }
}
