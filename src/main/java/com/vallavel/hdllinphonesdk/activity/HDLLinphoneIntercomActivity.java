/*
 * Shows an incoming video intercom call. The phone vibrates until the user answers or rejects;
 * after answering it shows the remote video and a running call timer, and lets the user take a
 * snapshot or unlock the door. onCreate wires up the layout, the open-door callback from
 * HDLLinphoneKit, a 10-second timer that re-enables the unlock button, and a Linphone core
 * listener with the video surfaces, then starts the vibration. onClick routes user actions to
 * answer, hang up, snapshot or unlock, and each reports to the kit's call listener when one is
 * set. The screen closes when the user hangs up or the core reports the call ended or released,
 * and onDestroy hangs up, unhooks the callback and listener, and stops the timers and the
 * vibration.
 */
package com.vallavel.hdllinphonesdk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavel.hdllinphonesdk.HDLLinphoneKit;
import com.vallavel.hdllinphonesdk.R;
import com.vallavel.hdllinphonesdk.callback.OnLPOpenDoorCallBack;
import com.vallavel.hdllinphonesdk.utils.HDLImageUtils;
import com.vallavel.hdllinphonesdk.utils.HDLLog;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

public class HDLLinphoneIntercomActivity extends LPCheckPermissionsActivity implements View.OnClickListener {
    private static final String TAG = "HDLLinphoneIntercomActivity";
    private TextView tv_lp_title;
    private ImageView iv_lp_screenshot;
    private ImageView iv_lp_unlock;
    private ImageView iv_lp_hangUp;
    private TextView tv_lp_hangUp;
    private ImageView iv_lp_answer;
    private TextView tv_lp_answer;
    private RelativeLayout rl_lp_answerView;
    private LinearLayout ll_video_lp_rendering;
    private TextureView video_lp_rendering,video_lp_rendering2;
    private Chronometer timer_lp_calltime;
    private TextView tv_lp_calltime;

    /**
     * Set only by onClickAnswer; onClickHangUp uses it to choose between reporting a hang-up with
     * its duration and reporting a rejected call.
     */
    private boolean isAnswer ;
    /**
     * Elapsed seconds read from the chronometer at hang-up; filled only when the call was
     * answered.
     */
    private int callTime;
    /**
     * Ten-second timer that keeps the unlock button disabled after a successful unlock; cancelled
     * and nulled in onDestroy.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Kept so the repeating vibration started in initVibrator can be cancelled; set back to null
     * once cancelled.
     */
    private Vibrator mVibrator;
    private CoreListenerStub mCoreListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hdllinphone_intercom);
        // Views must be looked up first, since initData, initOnClick and initLinphone all use
        // them; the vibration starts last, after the call surfaces are bound.
        initView();
        initData();
        initOnClick();
        initCallBack();
        initCountDownTimer();
        initLinphone();
        initVibrator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hangs up on every destroy, including when the core itself ended the call or the user
        // already hung up.
        HDLLinphoneKit.getInstance().hangUp();

        if (null != timer_lp_calltime){
            timer_lp_calltime.stop();
        }
        // Clearing the kit's open-door callback stops later unlock results from reaching this
        // finished activity.
        HDLLinphoneKit.getInstance().setOpenDoorCallBack(null);
        cancelVibrator();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        // The core listener is removed and the video surfaces detached after the timers and
        // vibration are stopped.
        onDestroyLinphone();

        HDLLog.i(TAG,"onDestroy");
    }

    private void initView() {
        tv_lp_title = findViewById(R.id.tv_lp_title);
        iv_lp_screenshot = findViewById(R.id.iv_lp_screenshot);
        iv_lp_unlock = findViewById(R.id.iv_lp_unlock);
        iv_lp_hangUp = findViewById(R.id.iv_lp_hangUp);
        tv_lp_hangUp = findViewById(R.id.tv_lp_hangUp);
        iv_lp_answer = findViewById(R.id.iv_lp_answer);
        tv_lp_answer = findViewById(R.id.tv_lp_answer);
        rl_lp_answerView = findViewById(R.id.rl_lp_answerView);
        ll_video_lp_rendering = findViewById(R.id.ll_video_lp_rendering);
        video_lp_rendering = findViewById(R.id.video_lp_rendering);
        video_lp_rendering2 = findViewById(R.id.video_lp_rendering2);

        timer_lp_calltime = findViewById(R.id.timer_lp_calltime);
        tv_lp_calltime = findViewById(R.id.tv_lp_calltime);

        // Sizes the video container to the screen width at 16:9.
        setWidthHeightWithRatio(ll_video_lp_rendering, 16, 9);

        // Snapshot and unlock stay disabled until the call is answered in onClickAnswer.
        iv_lp_screenshot.setEnabled(false);
        iv_lp_unlock.setEnabled(false);
    }

    private void initData() {

        // The optional "lpTitleName" extra replaces the layout's title; a missing bundle, or a
        // null or empty string, keeps the default text.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String titleName = bundle.getString("lpTitleName");
            if (!TextUtils.isEmpty(titleName)) {
                tv_lp_title.setText(titleName);
            }
        }
    }

    /**
     * Width comes from the default display, falling back to the view's own width when the metrics
     * report none. Height is width*ratioHeight/ratioWidth with integer division, e.g. 1080 wide at
     * 16:9 gives 9720/16 = 607. Nothing changes if the view has no layout params yet.
     */
    public void setWidthHeightWithRatio(View view, int ratioWidth, int ratioHeight) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        if (width <= 0) {
            width = view.getWidth();
        }
        int height = width*ratioHeight/ratioWidth;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = height;
            layoutParams.width = width;
            view.setLayoutParams(layoutParams);
        }

    }

    private void initOnClick() {
        iv_lp_screenshot.setOnClickListener(this);
        iv_lp_unlock.setOnClickListener(this);
        iv_lp_hangUp.setOnClickListener(this);
        tv_lp_hangUp.setOnClickListener(this);
        iv_lp_answer.setOnClickListener(this);
        tv_lp_answer.setOnClickListener(this);
    }

    void initCallBack() {
        // Unlock results from the kit land here: success disables the unlock button for ten
        // seconds, and failure shows the kit's message appended to the failure text.
        HDLLinphoneKit.getInstance().setOpenDoorCallBack(new OnLPOpenDoorCallBack() {
            @Override
            public void onOpenSuccess() {
                setOpenDoorSuccess();
            }

            @Override
            public void onOpenError(String errMes) {
                showToast(getString(R.string.lp_unlockfailureStr)+errMes);
            }
        });

    }

    void initCountDownTimer() {
        // 10000 ms in total with 1000 ms ticks; only onFinish has an effect, re-enabling unlock
        // once the window has passed. The same instance is restarted on each success.
        mCountDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isFinishing()) {

                }
            }

            @Override
            public void onFinish() {
                iv_lp_unlock.setEnabled(true);
            }
        };
    }

    @Override
    public void onClick(View view) {
        // For hang-up and answer, the icon and its label share one action; snapshot and unlock
        // react to the icon only.
        int id = view.getId();
        if (id == R.id.iv_lp_screenshot) {
            onClickScreenshot();
        } else if (id == R.id.iv_lp_unlock) {
            onClickUnlock();
        } else if (id == R.id.iv_lp_hangUp || id == R.id.tv_lp_hangUp) {
            onClickHangUp();
        } else if (id == R.id.iv_lp_answer || id == R.id.tv_lp_answer) {
            onClickAnswer();
        }
    }

    private void onClickScreenshot() {
        // Captures the frame currently shown in the remote video view and saves it to the gallery,
        // then shows the outcome in a toast.
        Bitmap img = video_lp_rendering.getBitmap();
        boolean isSuccess = HDLImageUtils.saveImageToGallery(this,img);
        if (isSuccess) {
            showToast(getString(R.string.lp_saveToTheAlbumsStr));
        } else {
            showToast(getString(R.string.lp_operationFailedStr));
        }
    }

    private void onClickUnlock() {
        // The unlock request goes out only after the user confirms; any failure building or
        // showing the dialog is logged instead of thrown.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(HDLLinphoneIntercomActivity.this, R.style.CustomAlertDialog);
            builder.setTitle(R.string.lp_tipStr);
            builder.setMessage(R.string.tip_confirm_unlock);
            //提示框按钮.
            builder.setPositiveButton(R.string.lp_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The actual unlock is left to the app's call listener; with no listener
                    // registered, confirming only closes the dialog.
                    if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null){
                        HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onUnlockAction();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.lp_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }catch (Exception e){
            Log.e(TAG,"onClickUnlock",e);
        }
    }


    private void onClickHangUp() {
        // The call is hung up before the outcome is reported, and the activity finishes even when
        // no listener is set.
        HDLLinphoneKit.getInstance().hangUp();
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null){
            // An answered call reports its duration, e.g. timer text "01:05" gives 65 seconds; an
            // unanswered one is reported as a rejection.
            if (isAnswer){
                callTime = getTimerCallTime();
                HDLLog.i("callTime","callTime"+callTime);
                HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onHangUpAction(callTime);
            }else {
                HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onRejectCallAction();
            }
        }

        finish();
    }

    private void onClickAnswer() {
        // Accepting stops the vibration, switches the hang-up label to its in-call text, and swaps
        // the static call-time label for the running chronometer.
        HDLLinphoneKit.getInstance().acceptCall();
        cancelVibrator();
        isAnswer = true;
        tv_lp_hangUp.setText(getString(R.string.lp_hangupStr));
        setViewGone(rl_lp_answerView);
        setViewGone(tv_lp_calltime);
        setViewVisible(timer_lp_calltime);
        startCallTimeCountdown();
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
            HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onAnswerAction();
        }
        // Snapshot and unlock become usable only now that the call is live.
        iv_lp_screenshot.setEnabled(true);
        iv_lp_unlock.setEnabled(true);
    }

    void setOpenDoorSuccess() {
        // Unlock stays disabled until the countdown's onFinish turns it back on, so the icon
        // cannot send a new request during those ten seconds.
        showToast(getString(R.string.lp_unlockSuccessfullyStr));
        iv_lp_unlock.setEnabled(false);
        startOpenDoorCountdown();
    }

    void startOpenDoorCountdown() {
        mCountDownTimer.start();
    }

    void startCallTimeCountdown(){
        // Setting the base to now makes the chronometer count up from 00:00 at the moment of
        // answering; getTimerCallTime later reads that text.
        timer_lp_calltime.setBase(SystemClock.elapsedRealtime());
        timer_lp_calltime.start();
    }

    // Reads the "MM:SS" or "H:MM:SS" chronometer text and returns the elapsed seconds
    int getTimerCallTime(){
        int seconds = 0;
        // Each colon-separated field multiplies the running total by 60 before being added:
        // "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723.
        for (String field : timer_lp_calltime.getText().toString().split(":")) {
            seconds = seconds*60 + Integer.parseInt(field);
        }
        return seconds;
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private static void setViewVisible(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private static void setViewGone(View view) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    void initLinphone() {
        // Any end or release of a call closes the screen with a toast; finishing then runs
        // onDestroy, which removes this listener.
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {

                if (state == Call.State.End || state == Call.State.Released) {
                    showToast(getString(R.string.lp_endOfCallStr));
                    finish();
                }
            }
        };
        Core core =HDLLinphoneKit.getInstance().getCore();
        if (core != null){
            // Remote video is drawn into the main view and the local camera preview into the
            // second one, and the microphone is turned on for two-way audio. With no core, nothing
            // is bound and this call-state listener never fires.
            core.setNativeVideoWindowId(video_lp_rendering);
            core.setNativePreviewWindowId(video_lp_rendering2);
            core.addListener(mCoreListener);
            core.enableMic(true);
        }
    }

    void onDestroyLinphone() {

        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            // Removing the listener and clearing both window ids stops the core from drawing into,
            // or calling back into, this activity's views.
            core.removeListener(mCoreListener);
            core.setNativeVideoWindowId(null);
            core.setNativePreviewWindowId(null);
        }
        // Nulling the view fields drops this activity's references to the surfaces.
        video_lp_rendering = null;
        video_lp_rendering2 = null;
    }

    void initVibrator(){
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator only log a message; otherwise the pattern keeps repeating
        // until cancelVibrator runs on answer or destroy.
        if (mVibrator.hasVibrator()) {
            // 立即震动1秒，停1秒，从下标1开始循环
            long[] pattern = { 0, 1000, 1000 };
            // From Lollipop on, the vibration is tagged as a notification ringtone through
            // AudioAttributes; older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                mVibrator.vibrate(pattern, 1 ,audioAttributes);

            } else {
                mVibrator.vibrate(pattern, 1);
            }
        } else{
            HDLLog.E("当前手机没有震动器");

        }

    }

    void cancelVibrator(){
        // The field is cleared after cancelling, so the second call from onDestroy after an answer
        // does nothing.
        if (mVibrator != null){
            mVibrator.cancel();
            mVibrator = null;
        }
    }
}
