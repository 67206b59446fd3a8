/*
 * Tests the monitor screen on an outgoing video call to the door station: it opens muted with
 * screenshot and unlock ready at once, its text labels work as its buttons, back hangs up without
 * telling the listener, and a remote end closes it with a toast.
 */
package com.vallavel.hdllinphonesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallavel.hdllinphonesdk.R;

import org.junit.Before;
import org.junit.Test;
import org.linphone.core.Call;
import org.robolectric.shadows.ShadowToast;

public class HDLLinphoneMonitorActivityTest extends ScreenTestBase {
    private Call call;

    @Before
    public void watchTheDoor() {
        // The host places the video call first; the screen only shows it.
        kit.callTo("door-station", true);
        call = core.getCurrentCall();
    }

    @Test
    public void opensMutedWithLabelsActingAsTheirIcons() {
        Activity activity = open(HDLLinphoneMonitorActivity.class, "Front door", null).get();
        assertEquals("Front door", text(activity, R.id.tv_lp_title));
        // Unlike the intercom, the monitor turns the microphone off.
        assertFalse(core.micEnabled());
        assertSame(activity.findViewById(R.id.video_lp_rendering), core.getNativeVideoWindowId());
        assertSame(activity.findViewById(R.id.video_lp_rendering2), core.getNativePreviewWindowId());
        assertTrue(activity.findViewById(R.id.iv_lp_screenshot).isEnabled());
        assertTrue(activity.findViewById(R.id.iv_lp_unlock).isEnabled());
        // The tv_ label ids are clicked here, to prove the labels do what the icons do.
        assertScreenshot(activity, R.id.tv_lp_screenshot);
        assertUnlock(activity, R.id.tv_lp_unlock);
        assertDoorResult(activity);
    }

    @Test
    public void backHangsUpSilentlyAndRemoteEndCloses() {
        Activity activity = open(HDLLinphoneMonitorActivity.class, "Front door", null).get();
        activity.findViewById(R.id.ll_lp_btn_back).performClick();
        assertEquals(Call.State.Released, call.getState());
        assertTrue(activity.isFinishing());
        // Leaving the monitor tells the listener nothing, not even a hang-up.
        assertTrue(heard.isEmpty());

        kit.callTo("door-station", true);
        Activity watching = open(HDLLinphoneMonitorActivity.class, "Front door", null).get();
        // Ending the call from the door station's side gives the end-of-monitoring toast and
        // closes the screen.
        core.getCurrentCall().terminate();
        assertEquals(str(R.string.lp_endMonitoringStr), ShadowToast.getTextOfLatestToast());
        assertTrue(watching.isFinishing());
    }
}
