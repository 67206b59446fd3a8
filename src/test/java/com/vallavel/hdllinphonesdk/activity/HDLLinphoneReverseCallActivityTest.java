/*
 * Tests the reverse-call screen, which rings like an incoming call but places a video call to the
 * SIP account from its intent once answered, then behaves as the intercom does. Tests cover the
 * ringing view, answering with and without an account, the hang-up time, the remote end and
 * leaving the screen.
 */
package com.vallavel.hdllinphonesdk.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.vallavel.hdllinphonesdk.R;

import org.junit.Test;
import org.linphone.core.Call;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HDLLinphoneReverseCallActivityTest extends ScreenTestBase {

    @Test
    public void opensWithTitleAndRings() {
        Activity activity = open(HDLLinphoneReverseCallActivity.class, "Front door", "1001").get();
        assertEquals("Front door", text(activity, R.id.tv_lp_title));
        assertRinging();
        // Unlock stays off while the screen only rings.
        assertFalse(activity.findViewById(R.id.iv_lp_unlock).isEnabled());
    }

    @Test
    public void answerCallsTheDeviceAccountThenActsAsTheIntercomCountingHours() {
        ActivityController<HDLLinphoneReverseCallActivity> screen = open(HDLLinphoneReverseCallActivity.class, "Front door", "1001");
        Activity activity = screen.get();
        // Answering invites the account: "1001" becomes "sip:1001", the call starts in
        // OutgoingInit with video on, and the ringing view is hidden.
        activity.findViewById(R.id.iv_lp_answer).performClick();
        Call call = core.getCurrentCall();
        assertEquals("sip:1001", call.getRemoteAddress().asStringUriOnly());
        assertEquals(Call.State.OutgoingInit, call.getState());
        assertTrue(call.getParams().videoEnabled());
        assertFalse(vibrator().isVibrating());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_lp_answerView).getVisibility());
        assertEquals(str(R.string.lp_hangupStr), text(activity, R.id.tv_lp_hangUp));
        assertScreenshot(activity, R.id.iv_lp_screenshot);
        assertUnlock(activity, R.id.iv_lp_unlock);
        assertDoorResult(activity);
        // Looper time adds up: 10.1 s inside assertDoorResult (9 s plus 1.1 s) plus 3600.5 s here
        // makes 3610.6 s, reported as 3610 whole seconds.
        idle(3600_500);

        activity.findViewById(R.id.iv_lp_hangUp).performClick();
        assertEquals(asList("answer", "unlock", "hangUp 3610"), heard);
        assertTrue(activity.isFinishing());
        // Once the activity is destroyed, the call is released and the video view is detached from
        // the core.
        screen.pause().stop().destroy();
        assertEquals(Call.State.Released, call.getState());
        assertNull(core.getNativeVideoWindowId());
    }

    @Test
    public void remoteEndClosesWithToast() {
        Activity activity = open(HDLLinphoneReverseCallActivity.class, "Front door", "1001").get();
        activity.findViewById(R.id.iv_lp_answer).performClick();
        // The door station hangs up after the answer, so the end-of-call toast shows and the
        // screen closes.
        core.getCurrentCall().terminate();
        assertEquals(str(R.string.lp_endOfCallStr), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSipAccountAnswerPlacesNoCall() {
        // Without an account, answering only shows a toast: no call is placed, the ringing view
        // and the vibration stay, and a later hang-up counts as a reject.
        Activity activity = open(HDLLinphoneReverseCallActivity.class, "Front door", null).get();
        activity.findViewById(R.id.iv_lp_answer).performClick();
        assertEquals(str(R.string.lp_sipAccount_null), ShadowToast.getTextOfLatestToast());
        assertNull(core.getCurrentCall());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_lp_answerView).getVisibility());
        assertTrue(vibrator().isVibrating());
        activity.findViewById(R.id.iv_lp_hangUp).performClick();
        assertEquals(asList("reject"), heard);
    }
}
