/*
 * Runs the incoming intercom call page: it vibrates on open, shows the title from the intent, and
 * lets the user answer, reject or hang up, save a frame of the remote video and ask for the door
 * to be unlocked. Answering does not accept a ringing call; it places a call to the device SIP
 * account passed in the intent. Button actions are reported to the kit's call listener when one is
 * set, and unlock results come back through the kit's open-door callback. A Linphone core listener
 * closes the page when the call ends, and onDestroy hangs up, stops timers and vibration, and
 * detaches the video views.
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

/**
 * Des: 呼叫来电页 / 通话页面
 */
public class HDLLinphoneReverseCallActivity extends LPCheckPermissionsActivity implements View.OnClickListener {
    private static final String TAG = "HDLLinphoneReverseCallActivity";
    private TextView tv_lp_title;
    private ImageView iv_lp_screenshot;//截图
    private ImageView iv_lp_unlock;//开锁
    private ImageView iv_lp_hangUp;//挂断按钮
    private TextView tv_lp_hangUp;//挂断按钮文字
    private ImageView iv_lp_answer;//接听按钮
    private TextView tv_lp_answer;//接听按钮文字
    private RelativeLayout rl_lp_answerView;//接听标题、挂断、接听
    private LinearLayout ll_video_lp_rendering;//通话页布局
    private TextureView video_lp_rendering;//通话页
    private TextureView video_lp_rendering2;//小窗口
    private Chronometer timer_lp_calltime;
    private TextView tv_lp_calltime;
    /**
     * Set only in onClickAnswer; onClickHangUp uses it to report either onHangUpAction with a
     * duration or onRejectCallAction.
     */
    private boolean isAnswer = false;//是否已接听
    /**
     * Seconds parsed from the chronometer text at hang-up time.
     */
    private int callTime;
    /**
     * Created in onCreate and started after each unlock success; it is cancelled and set to null
     * in onDestroy.
     */
    private CountDownTimer mCountDownTimer;//开锁按钮去抖定时器
    /**
     * Read from the "lpSipAccount" extra; when null or empty, answering is refused with a toast.
     */
    private String deviceSipAccount;//被呼叫用户的 sipAccount
    /**
     * Set to null by cancelVibrator, so a second cancel does nothing.
     */
    private Vibrator mVibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hdllinphone_intercom);
        // initView must run first because initData, initOnClick and initLinphone use the views it
        // looks up.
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
        // Linphone 功能处理
        super.onDestroy();
        // 确保在通话中退出Activity能正常挂断
        HDLLinphoneKit.getInstance().hangUp();
        if (null != timer_lp_calltime) {
            timer_lp_calltime.stop();
        }
        // Clears the kit's single open-door callback so late unlock results no longer reach this
        // activity's views.
        HDLLinphoneKit.getInstance().setOpenDoorCallBack(null);
        cancelVibrator();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        // Removes the core listener and video window ids before the TextureView fields are set to
        // null.
        onDestroyLinphone();
        HDLLog.i(TAG, "onDestroy");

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
        // With a 1080 px wide screen this gives 1080 x 607 (1080*9/16 with integer division).
        setWidthHeightWithRatio(ll_video_lp_rendering, 16, 9);
        // 通话未开始时，点了会有异常问题
        iv_lp_screenshot.setEnabled(false);
        // Both buttons are enabled again in onClickAnswer.
        iv_lp_unlock.setEnabled(false);
    }

    /** 读取标题和设备 sip 账号 */
    private void initData() {
        // Without extras the title keeps its layout text and deviceSipAccount stays null.
        Bundle intentData = getIntent().getExtras();
        if (intentData != null) {
            String titleName = intentData.getString("lpTitleName");
            if (!TextUtils.isEmpty(titleName)) {
                tv_lp_title.setText(titleName);
            }
            deviceSipAccount = intentData.getString("lpSipAccount");
        }
    }

    /**
     * 按照宽高比例重新设置view宽高
     * @param view        需要调整的view
     * @param widthRatio  等比宽
     * @param heightRatio 等比高
     */
    public void setWidthHeightWithRatio(View view, int widthRatio, int heightRatio) {
        //获取屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Falls back to the view's own width when the display reports none.
        if (width <= 0) {
            width = view.getWidth();
        }
        // Multiplying before dividing keeps integer precision; only whole pixels remain.
        int newH = width * heightRatio / widthRatio;
        // 获取 view 的布局
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Without layout params the view keeps its current size.
        if (layoutParams != null) {
            layoutParams.height = newH;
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
        // 门锁打开回调
        HDLLinphoneKit.getInstance().setOpenDoorCallBack(new OnLPOpenDoorCallBack() {
            @Override
            public void onOpenSuccess() {
                setOpenDoorSuccess();
            }

            @Override
            public void onOpenError(String errorMes) {
                // The error text from the kit is appended straight after the localized failure
                // prefix.
                showToast(getString(R.string.lp_unlockfailureStr) + errorMes);
            }
        });
    }

    // 开锁按钮，10 秒内不可再次开锁
    void initCountDownTimer() {
        // Ten seconds total in one-second ticks; only onFinish has an effect.
        mCountDownTimer = new CountDownTimer(10 * 1000, 1000) { // 参数：总时长,间隔时间
            // 每个间隔调用
            public void onTick(long millisUntilFinished) {
                if (!isFinishing()) {
                }
            }

            // 计时结束调用
            public void onFinish() {
                // Undoes the disable done in setOpenDoorSuccess once the ten seconds are over.
                iv_lp_unlock.setEnabled(true);
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Each action's icon and text label share one handler.
        int i = view.getId();
        if (i == R.id.iv_lp_screenshot) {
            onClickScreenshot();

        } else if (i == R.id.iv_lp_unlock) {
            onClickUnlock();

        } else if (i == R.id.iv_lp_hangUp || i == R.id.tv_lp_hangUp) {
            onClickHangUp();

        } else if (i == R.id.iv_lp_answer || i == R.id.tv_lp_answer) {
            onClickAnswer();

        }
    }

    private void onClickScreenshot() {
        // Captures the current frame of the remote video view; the button is enabled only after
        // answering.
        Bitmap img = video_lp_rendering.getBitmap();
        boolean isSuccess = HDLImageUtils.saveImageToGallery(this, img);
        if (isSuccess) {
            showToast(getString(R.string.lp_saveToTheAlbumsStr));
        } else {
            showToast(getString(R.string.lp_operationFailedStr));
        }
    }

    private void onClickUnlock() {
        // Any exception while building or showing the dialog is logged and the tap is ignored.
        try {
            // 确认开锁提示弹框
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
            builder.setTitle(R.string.lp_tipStr);
            builder.setMessage(R.string.tip_confirm_unlock);
            builder.setPositiveButton(R.string.lp_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming only forwards the request to the listener; the result arrives
                    // later through the open-door callback set in initCallBack.
                    if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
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
        } catch (Exception e) {
            Log.e(TAG, "onClickUnlock", e);
        }
    }

    private void onClickHangUp() {
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
            // Before answering, the same button acts as a reject.
            if (isAnswer) {
                // 如果已经接听，则此处为挂断操作
                callTime = getTimerCallTime();
                HDLLog.i("callTime", "callTime" + callTime); // 计算的通话时长 单位：秒
                HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onHangUpAction(callTime);
            } else {
                // 未接听，拒绝通话
                HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onRejectCallAction();
            }
        }
        // The page closes even when no listener is set, and onDestroy then calls the kit's hangUp.
        finish();
    }

    private void onClickAnswer() {
        // 接听
        if (TextUtils.isEmpty(deviceSipAccount)) {
            showToast(getString(R.string.lp_sipAccount_null));
            return;
        }
        // Places the call to the device account, passing true as the second argument.
        HDLLinphoneKit.getInstance().callTo(deviceSipAccount, true);
        cancelVibrator();
        // From here hang-up reports a duration; the answer panel and static time text are replaced
        // by the running chronometer.
        isAnswer = true;
        tv_lp_hangUp.setText(getString(R.string.lp_hangupStr));
        setViewGone(rl_lp_answerView);
        setViewGone(tv_lp_calltime);
        setViewVisible(timer_lp_calltime);
        startCallTimeCountdown();
        if (HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener() != null) {
            HDLLinphoneKit.getInstance().getOnHDLLinphoneCallListener().onAnswerAction();
        }
        iv_lp_screenshot.setEnabled(true);
        iv_lp_unlock.setEnabled(true);
    }

    // 开锁成功
    void setOpenDoorSuccess() {
        showToast(getString(R.string.lp_unlockSuccessfullyStr));
        // Blocks repeat unlock requests until the countdown's onFinish runs.
        iv_lp_unlock.setEnabled(false);
        startOpenDoorCountdown();
    }

    // 开锁按钮，倒计时：10 秒内不可再次开锁
    void startOpenDoorCountdown() {
        // The timer exists from onCreate until onDestroy, so callbacks arriving in between can
        // start it.
        mCountDownTimer.start();
    }

    // 通话时长
    void startCallTimeCountdown() {
        // A base of now makes the chronometer count from 00:00 at the moment of answering.
        timer_lp_calltime.setBase(SystemClock.elapsedRealtime());
        timer_lp_calltime.start();
    }

    /**
     * Parses the Chronometer's shown text, "MM:SS" or, from an hour on, "H:MM:SS". For "02:05" it
     * gives 2*60+5 = 125 seconds, for "1:02:05" 3725.
     */
    int getTimerCallTime() {
        int seconds = 0;
        // Each field shifts the running total by 60, so "1:02:05" goes 1, 62, 3725.
        for (String field : timer_lp_calltime.getText().toString().split(":")) {
            seconds = seconds * 60 + Integer.parseInt(field);
        }
        return seconds;
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    //显示View
    private static void setViewVisible(View view) {
        // Only changes visibility when it differs, avoiding redundant layout requests.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    //隐藏View
    private static void setViewGone(View view) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    // 监听 SIP 状态，实现对方挂断，自动退出该页面
    private CoreListenerStub mCoreListener;

    void initLinphone() {
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // Only End and Released act; the other listed states and any state not listed
                // leave the page unchanged.
                switch (state) {
                    case IncomingReceived:
                    case Connected:
                    case OutgoingInit:
                    case Paused:
                        break;
                    case End:
                    case Released:
                        showToast(getString(R.string.lp_endOfCallStr));
                        finish();
                        break;
                }
            }
        };

        // With no core, no video windows or listener are bound, so the page does not close on its
        // own when the call ends.
        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            // Remote video goes to the large 16:9 view, the local preview to the small window.
            core.setNativeVideoWindowId(video_lp_rendering);
            core.setNativePreviewWindowId(video_lp_rendering2);
            core.addListener(mCoreListener);
            // The microphone is switched on when the page opens, before the user answers.
            core.enableMic(true);
        }
    }

    void onDestroyLinphone() {
        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            core.removeListener(mCoreListener);
            // Window ids are cleared here before the view fields are dropped.
            core.setNativeVideoWindowId(null);
            core.setNativePreviewWindowId(null);
        }
        video_lp_rendering = null;
        video_lp_rendering2 = null;
    }

    void initVibrator() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator.hasVibrator()) {
            // No delay, vibrate 1000 ms, pause 1000 ms; repeat index 1 loops the vibrate/pause
            // pair until cancel.
            long[] pattern = {0, 1000, 1000};
            // The AudioAttributes overload of vibrate exists only from API 21 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                mVibrator.vibrate(pattern, 1, audioAttributes);
            } else {
                mVibrator.vibrate(pattern, 1);
            }
        } else {
            // mVibrator stays non-null here, so cancelVibrator still calls cancel on it.
            HDLLog.E("当前手机没有震动器");
        }

    }

    void cancelVibrator() {
        // Called both on answer and on destroy; the null check makes the second call a no-op.
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

}
