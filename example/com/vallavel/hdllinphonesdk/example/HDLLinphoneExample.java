/*
 * Drives the library end to end on Robolectric the way a host app would: it starts the kit,
 * registers a call listener, has the core ring in from the door station, and opens each of the
 * three screens in turn, printing what each one shows. The kit is one shared instance, so the core
 * made by init and the listener set here are what every screen reaches. The intercom is opened
 * only after the incoming call exists, the monitor only after callTo has placed a video call, and
 * the reverse-call screen places its own call when answered.
 */
package com.vallavel.hdllinphonesdk.example;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.vallavel.hdllinphonesdk.HDLLinphoneKit;
import com.vallavel.hdllinphonesdk.R;
import com.vallavel.hdllinphonesdk.activity.HDLLinphoneIntercomActivity;
import com.vallavel.hdllinphonesdk.activity.HDLLinphoneMonitorActivity;
import com.vallavel.hdllinphonesdk.activity.HDLLinphoneReverseCallActivity;
import com.vallavel.hdllinphonesdk.callback.OnHDLLinphoneCallListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The host app's part, with Robolectric as the Android host: starts the kit, hands in a call
 * listener, lets the stand-in door station ring in and opens the three screens.
 * Run: mvn -q test -Dtest=HDLLinphoneExample
 */
@RunWith(RobolectricTestRunner.class)
public class HDLLinphoneExample {
    /**
     * The single shared kit; the screens read the same core and listener through it.
     */
    private final HDLLinphoneKit kit = HDLLinphoneKit.getInstance();

    @Test
    public void run() {
        // Must run first: getCore() is null until init, and every later step calls methods on the
        // core.
        kit.init(RuntimeEnvironment.getApplication());
        kit.setOnHDLLinphoneCallListener(new OnHDLLinphoneCallListener() {
            public void onAnswerAction() { System.out.println("  listener: onAnswerAction"); }
            public void onHangUpAction(int callTime) { System.out.println("  listener: onHangUpAction(" + callTime + " s)"); }
            public void onRejectCallAction() { System.out.println("  listener: onRejectCallAction"); }
            public void onUnlockAction() {
                System.out.println("  listener: onUnlockAction, the app opens the door and reports success");
                // Reporting success from inside onUnlockAction goes to the door callback of the
                // screen that is open, which then shows the success toast printed below.
                kit.onOpenDoorSuccess();
            }
        });

        // The call rings in before the intercom opens, so the screen finds a ringing call to
        // answer.
        System.out.println("The door station rings in: " + kit.getCore().receiveCall("door-station").getState());
        Activity intercom = open(HDLLinphoneIntercomActivity.class, "Front door", null);
        show("Intercom", intercom);
        intercom.findViewById(R.id.iv_lp_answer).performClick();
        // Advances the paused main looper by 3.1 s, so the call timer reads 00:03 when printed.
        ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("  answered: call " + kit.getCore().getCurrentCall().getState()
                + ", timer " + text(intercom, R.id.timer_lp_calltime));
        intercom.findViewById(R.id.iv_lp_unlock).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work still queued on the main looper, so the toast exists before it is read.
        ShadowLooper.idleMainLooper();
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        intercom.findViewById(R.id.iv_lp_hangUp).performClick();
        System.out.println("  closed: " + intercom.isFinishing());

        // Places an outgoing video call to the door station for the monitor screen to show.
        kit.callTo("door-station", true);
        Activity monitor = open(HDLLinphoneMonitorActivity.class, "Front door camera", null);
        show("Monitor", monitor);
        monitor.findViewById(R.id.ll_lp_btn_back).performClick();
        System.out.println("  closed: " + monitor.isFinishing());

        // The reverse-call screen is the only one here given a SIP account; it calls that account
        // when answered.
        Activity reverse = open(HDLLinphoneReverseCallActivity.class, "Call the door station", "door-station");
        show("Reverse call", reverse);
        reverse.findViewById(R.id.iv_lp_answer).performClick();
        System.out.println("  answered: calling " + kit.getCore().getCurrentCall().getRemoteAddress().asStringUriOnly()
                + ", " + kit.getCore().getCurrentCall().getState());
        reverse.findViewById(R.id.iv_lp_hangUp).performClick();
    }

    /**
     * The extras "lpTitleName" and "lpSipAccount" are the keys the screens read; a null value is
     * passed through as is. setup() takes the activity through create, start and resume so its
     * views are ready.
     */
    private static Activity open(Class<? extends Activity> screen, String title, String sipAccount) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("lpTitleName", title).putExtra("lpSipAccount", sipAccount);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Prints the title, whether the core's microphone is on, and whether screenshot and unlock can
     * be pressed.
     */
    private void show(String name, Activity screen) {
        System.out.println(name + " screen: title \"" + text(screen, R.id.tv_lp_title) + "\", microphone "
                + (kit.getCore().micEnabled() ? "on" : "off") + ", screenshot "
                + (screen.findViewById(R.id.iv_lp_screenshot).isEnabled() ? "enabled" : "disabled") + ", unlock "
                + (screen.findViewById(R.id.iv_lp_unlock).isEnabled() ? "enabled" : "disabled"));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
