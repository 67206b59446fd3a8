/*
 * Checks the kit against the core on Robolectric: init replaces the core, acceptCall and hangUp
 * act on the current call, callTo places a call with the requested video setting, and the door
 * result reaches only a callback that is still set.
 */
package com.vallavel.hdllinphonesdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.vallavel.hdllinphonesdk.callback.OnLPOpenDoorCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HDLLinphoneKitTest {

    @Test
    public void startsACoreActsOnItsCallsAndHandsOnTheDoorResult() {
        HDLLinphoneKit kit = HDLLinphoneKit.getInstance();
        // The kit is a single instance shared across tests, so a core from an earlier test may
        // already be there; init must replace it.
        Core before = kit.getCore();
        kit.init(RuntimeEnvironment.getApplication());
        Core core = kit.getCore();
        assertNotSame(before, core);

        Call incoming = core.receiveCall("door-station");
        kit.acceptCall();
        assertEquals(Call.State.Connected, incoming.getState());
        kit.hangUp();
        assertEquals(Call.State.Released, incoming.getState());
        // The released call is no longer current, so this second hang-up finds no call and does
        // nothing.
        kit.hangUp();

        // The core turns the bare account "1002" into "sip:1002".
        kit.callTo("1002", false);
        Call outgoing = core.getCurrentCall();
        assertEquals("sip:1002", outgoing.getRemoteAddress().asStringUriOnly());
        assertEquals(Call.State.OutgoingInit, outgoing.getState());
        assertFalse(outgoing.getParams().videoEnabled());

        final List<String> results = new ArrayList<>();
        kit.setOpenDoorCallBack(new OnLPOpenDoorCallBack() {
            public void onOpenSuccess() { results.add("opened"); }
            public void onOpenError(String errMes) { results.add(errMes); }
        });
        kit.onOpenDoorSuccess();
        kit.onOpenDoorError("door jammed");
        // After the callback is cleared, the next success is dropped, so the list keeps only the
        // two earlier results.
        kit.setOpenDoorCallBack(null);
        kit.onOpenDoorSuccess();
        assertEquals(asList("opened", "door jammed"), results);
    }
}
