/*
 * Every screen test starts here: before each test the kit gets a fresh core and a listener that
 * records what it hears in heard, a list that is new for each test instance. Helpers open a screen
 * with the two intent extras, read view texts and string resources, run the paused main looper,
 * and reach the shadow vibrator. The shared assertions drive screenshot, unlock and door result on
 * any of the three screens, since all use the same view ids.
 */
package com.vallavel.hdllinphonesdk.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.TextureView;
import android.widget.TextView;

import com.vallavel.hdllinphonesdk.HDLLinphoneKit;
import com.vallavel.hdllinphonesdk.R;
import com.vallavel.hdllinphonesdk.callback.OnHDLLinphoneCallListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the kit as the host app does, with a call listener that records what it hears, and holds
 * the checks that the three screens share (screenshot, unlock, door result).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    final HDLLinphoneKit kit = HDLLinphoneKit.getInstance();
    final List<String> heard = new ArrayList<>();
    Core core;

    @Before
    public void startKit() {
        // init makes a new core on each run, so calls from one test never reach the next.
        kit.init(RuntimeEnvironment.getApplication());
        core = kit.getCore();
        kit.setOnHDLLinphoneCallListener(new OnHDLLinphoneCallListener() {
            public void onAnswerAction() { heard.add("answer"); }
            public void onHangUpAction(int callTime) { heard.add("hangUp " + callTime); }
            public void onRejectCallAction() { heard.add("reject"); }
            public void onUnlockAction() { heard.add("unlock"); }
        });
    }

    /**
     * setup() runs the activity through create, start and resume; returning the controller lets a
     * test destroy the screen later.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, String title, String sipAccount) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("lpTitleName", title);
        intent.putExtra("lpSipAccount", sipAccount);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The main looper is paused, so posted work and timers run only as far as this moves the
     * clock; idle(0) runs just what is already queued.
     */
    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
    }

    static void assertRinging() {
        assertTrue(vibrator().isVibrating());
        // In Android's pattern, wait 0 ms, vibrate 1000 ms, pause 1000 ms; repeat index 1 loops
        // from the vibration, so the ring is 1 s on and 1 s off until stopped.
        assertArrayEquals(new long[]{0, 1000, 1000}, vibrator().getPattern());
        assertEquals(1, vibrator().getRepeat());
    }

    /** No frame: "operation failed"; with a frame: a picture file and "saved". */
    static void assertScreenshot(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // No surface texture is attached yet, so the first click must fail.
        assertEquals(str(R.string.lp_operationFailedStr), ShadowToast.getTextOfLatestToast());
        ((TextureView) activity.findViewById(R.id.video_lp_rendering)).setSurfaceTexture(new SurfaceTexture(0));
        activity.findViewById(button).performClick();
        assertEquals(str(R.string.lp_saveToTheAlbumsStr), ShadowToast.getTextOfLatestToast());
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one picture is expected, so only the second click may write a file, and it must
        // not be empty.
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].length() > 0);
    }

    /** Cancel does nothing; confirm tells the listener. */
    void assertUnlock(Activity activity, int button) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued dismissal before the dialog is checked.
        idle(0);
        assertFalse(dialog.isShowing());
        // Cancel must not reach the listener, so the flag is checked before confirming.
        assertFalse(heard.contains("unlock"));
        activity.findViewById(button).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(heard.contains("unlock"));
    }

    /** A failure shows its message; a success disables unlock for 10 s. */
    void assertDoorResult(Activity activity) {
        kit.onOpenDoorError("door jammed");
        // The failure toast is the failure string with the host's message appended.
        assertEquals(str(R.string.lp_unlockfailureStr) + "door jammed", ShadowToast.getTextOfLatestToast());
        kit.onOpenDoorSuccess();
        assertEquals(str(R.string.lp_unlockSuccessfullyStr), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.iv_lp_unlock).isEnabled());
        // After 9 s unlock is still off and after 10.1 s it is back, so the lock ends between 9
        // and 10.1 s.
        idle(9000);
        assertFalse(activity.findViewById(R.id.iv_lp_unlock).isEnabled());
        idle(1100);
        assertTrue(activity.findViewById(R.id.iv_lp_unlock).isEnabled());
    }
}
