/*
 * Tests the intercom screen against a call that is already ringing in. Each test opens the screen,
 * acts on its buttons or on the call, and checks the call state, the views, the toasts, and what
 * the recording listener from ScreenTestBase heard. Checks shared with the other screens
 * (screenshot, unlock, door result) come from the base class.
 */
package com.vallavel.hdllinphonesdk.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.vallavel.hdllinphonesdk.R;

import org.junit.Before;
import org.junit.Test;
import org.linphone.core.Call;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HDLLinphoneIntercomActivityTest extends ScreenTestBase {
    private Call call;

    /**
     * JUnit runs the base class's startKit first, so this call rings on the fresh core of this
     * test.
     */
    @Before
    public void ringIn() {
        call = core.receiveCall("door-station");
    }

    /**
     * Opens the screen and answers with the icon button; several tests start from this talking
     * state.
     */
    private Activity answered() {
        Activity activity = open(HDLLinphoneIntercomActivity.class, "Front door", null).get();
        activity.findViewById(R.id.iv_lp_answer).performClick();
        return activity;
    }

    @Test
    public void ringsWithTitleMicAndVideoWindows() {
        Activity activity = open(HDLLinphoneIntercomActivity.class, "Front door", null).get();
        assertEquals("Front door", text(activity, R.id.tv_lp_title));
        assertRinging();
        assertFalse(activity.findViewById(R.id.iv_lp_screenshot).isEnabled());
        assertFalse(activity.findViewById(R.id.iv_lp_unlock).isEnabled());
        assertTrue(core.micEnabled());
        // The screen hands its two video views to the core: the remote picture to rendering, the
        // camera preview to rendering2.
        assertSame(activity.findViewById(R.id.video_lp_rendering), core.getNativeVideoWindowId());
        assertSame(activity.findViewById(R.id.video_lp_rendering2), core.getNativePreviewWindowId());

        // With no title extra, the screen falls back to the default intercom title string.
        Activity untitled = open(HDLLinphoneIntercomActivity.class, null, null).get();
        assertEquals(str(R.string.lp_intercomTitleStr), text(untitled, R.id.tv_lp_title));
    }

    @Test
    public void answerAcceptsTheCallAndRunsTheTimer() {
        Activity activity = open(HDLLinphoneIntercomActivity.class, "Front door", null).get();
        // The text label answers just as the icon does.
        activity.findViewById(R.id.tv_lp_answer).performClick();
        assertEquals(Call.State.Connected, call.getState());
        assertFalse(vibrator().isVibrating());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_lp_answerView).getVisibility());
        assertEquals(str(R.string.lp_hangupStr), text(activity, R.id.tv_lp_hangUp));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_lp_calltime).getVisibility());
        // 5.1 s of looper time advances the timer to 00:05.
        idle(5100);
        assertEquals("00:05", text(activity, R.id.timer_lp_calltime));
        assertEquals(asList("answer"), heard);
        // Screenshot and unlock, off while ringing, become usable only after answering.
        assertTrue(activity.findViewById(R.id.iv_lp_screenshot).isEnabled());
        assertTrue(activity.findViewById(R.id.iv_lp_unlock).isEnabled());
    }

    @Test
    public void hangUpRejectsBeforeAnswerAndCountsHoursAfter() {
        Activity ringing = open(HDLLinphoneIntercomActivity.class, "Front door", null).get();
        // Before answering, hang-up counts as a reject: the listener hears "reject", the call is
        // released and the screen closes.
        ringing.findViewById(R.id.iv_lp_hangUp).performClick();
        assertEquals(Call.State.Released, call.getState());
        assertTrue(ringing.isFinishing());

        // The first call was released, so a new one must ring in before answering again.
        call = core.receiveCall("door-station");
        Activity talking = answered();
        // 3725.1 s is 1 h 2 min 5 s; the listener is told 3725, so hours are counted into the
        // seconds and not dropped.
        idle(3725_100);
        talking.findViewById(R.id.tv_lp_hangUp).performClick();
        assertEquals(asList("reject", "answer", "hangUp 3725"), heard);
        assertEquals(Call.State.Released, call.getState());
        assertTrue(talking.isFinishing());
    }

    @Test
    public void remoteEndClosesWithToast() {
        Activity activity = answered();
        // The door station hanging up ends the call from the far side; the screen shows the
        // end-of-call toast and closes.
        call.terminate();
        assertEquals(str(R.string.lp_endOfCallStr), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotSavesTheFrame() {
        assertScreenshot(answered(), R.id.iv_lp_screenshot);
    }

    @Test
    public void unlockAsksFirst() {
        assertUnlock(answered(), R.id.iv_lp_unlock);
    }

    @Test
    public void doorResultShowsAndLocksUnlockFor10s() {
        assertDoorResult(answered());
    }

    @Test
    public void leavingHangsUpAndDetaches() {
        ActivityController<HDLLinphoneIntercomActivity> screen = open(HDLLinphoneIntercomActivity.class, "Front door", null);
        // Destroying the screen while it still rings hangs up, stops the vibration and detaches
        // both video views.
        screen.pause().stop().destroy();
        assertEquals(Call.State.Released, call.getState());
        assertFalse(vibrator().isVibrating());
        assertNull(core.getNativeVideoWindowId());
        assertNull(core.getNativePreviewWindowId());
        // After destroy, neither a door result nor a new call's state changes may add a toast, so
        // the screen must have dropped its door callback and its core listener.
        int toasts = ShadowToast.shownToastCount();
        kit.onOpenDoorSuccess();
        core.receiveCall("door-station").terminate();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutCallListenerUnlockOnlyClosesTheDialogAndHangUpStillCloses() {
        // With no call listener, confirming unlock only closes the dialog, and hang-up still
        // releases the call and closes the screen.
        kit.setOnHDLLinphoneCallListener(null);
        Activity activity = answered();
        activity.findViewById(R.id.iv_lp_unlock).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the queued dismissal run before the dialog is checked.
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.iv_lp_hangUp).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Call.State.Released, call.getState());
    }
}
