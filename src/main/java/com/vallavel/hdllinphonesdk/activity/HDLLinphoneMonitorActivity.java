/*
 * Shows a live monitoring view of a door station: the remote video plays at once with the local
 * microphone off, and the user can take a snapshot, request an unlock or leave. onCreate binds the
 * layout, registers the open-door callback with HDLLinphoneKit, prepares a 10-second timer that
 * re-enables unlock after a successful open, and attaches a Linphone core listener and the two
 * video surfaces. The back control hangs up and finishes the screen, and so does a call end or
 * release reported by the core; onDestroy then hangs up, clears the callback and listener, cancels
 * the timer and detaches the video views.
 */
package com.vallavel.hdllinphonesdk.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

public class HDLLinphoneMonitorActivity extends LPCheckPermissionsActivity implements View.OnClickListener {
    private static final String TAG = "HDLLinphoneMonitorActivity";
    private RelativeLayout ll_lp_btn_back;
    private TextView tv_lp_title;
    private ImageView iv_lp_screenshot;
    private TextView tv_lp_screenshot;
    private ImageView iv_lp_unlock;
    private TextView tv_lp_unlock;
    private LinearLayout ll_video_lp_rendering;
    private TextureView video_lp_rendering,video_lp_rendering2;

    /**
     * Restarted on each successful unlock to keep the unlock icon disabled for ten seconds;
     * cancelled and nulled in onDestroy.
     */
    private CountDownTimer mCountDownTimer;
    private CoreListenerStub mCoreListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hdllinphone_monitor);
        // Views are looked up before initOnClick and initLinphone use them; there is no answer
        // step here, and nothing in this screen disables snapshot or unlock up front.
        initView();
        initData();
        initOnClick();
        initCallBack();
        initCountDownTimer();
        initLinphone();
        
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hangs up on every destroy, whether the user left or the core ended the session.
        HDLLinphoneKit.getInstance().hangUp();
        // Clearing the kit's open-door callback stops later unlock results from reaching this
        // activity.
        HDLLinphoneKit.getInstance().setOpenDoorCallBack(null);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        onDestroyLinphone();

        HDLLog.i(TAG,"onDestroy");
    }

    private void initView() {
        ll_lp_btn_back = findViewById(R.id.ll_lp_btn_back);
        tv_lp_title = findViewById(R.id.tv_lp_title);
        iv_lp_screenshot = findViewById(R.id.iv_lp_screenshot);
        tv_lp_screenshot = findViewById(R.id.tv_lp_screenshot);
        iv_lp_unlock = findViewById(R.id.iv_lp_unlock);
        tv_lp_unlock = findViewById(R.id.tv_lp_unlock);
        ll_video_lp_rendering = findViewById(R.id.ll_video_lp_rendering);
        video_lp_rendering = findViewById(R.id.video_lp_rendering);
        video_lp_rendering2 = findViewById(R.id.video_lp_rendering2);

        // Sizes the video container to the screen width at 16:9.
        setWidthHeightWithRatio(ll_video_lp_rendering, 16, 9);
    }

    private void initData() {

        // The optional "lpTitleName" extra replaces the title; a missing or empty value leaves the
        // layout's text.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String titleName = bundle.getString("lpTitleName");
            if (!TextUtils.isEmpty(titleName)) {
                tv_lp_title.setText(titleName);
            }
        }
    }

    /**
     * Height is the display width times ratioHeight over ratioWidth with integer division, e.g.
     * 720 wide at 16:9 gives 6480/16 = 405. The view's own width is the fallback when the metrics
     * report none, and views without layout params are left alone.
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
        ll_lp_btn_back.setOnClickListener(this);
        iv_lp_screenshot.setOnClickListener(this);
        tv_lp_screenshot.setOnClickListener(this);
        iv_lp_unlock.setOnClickListener(this);
        tv_lp_unlock.setOnClickListener(this);
    }

    void initCallBack() {
        // Success disables the unlock icon for the countdown; failure shows the kit's message
        // appended to the failure text in a toast.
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
        // Only onFinish has an effect, re-enabling the unlock icon after 10000 ms; the ticks do
        // nothing.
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
        // Icon and label share the snapshot and unlock actions; the back control ends monitoring.
        int id = view.getId();
        if (id == R.id.iv_lp_screenshot || id == R.id.tv_lp_screenshot) {
            onClickScreenshot();
        } else if (id == R.id.iv_lp_unlock || id == R.id.tv_lp_unlock) {
            onClickUnlock();
        } else if (id == R.id.ll_lp_btn_back) {
            onClickHangUp();
        }
    }

    private void onClickScreenshot() {
        // Saves the current remote frame from the video view to the gallery and reports the result
        // in a toast.
        Bitmap img = video_lp_rendering.getBitmap();
        boolean isSuccess = HDLImageUtils.saveImageToGallery(this,img);
        if (isSuccess) {
            showToast(getString(R.string.lp_saveToTheAlbumsStr));
        } else {
            showToast(getString(R.string.lp_operationFailedStr));
        }
    }

    private void onClickUnlock() {
        // The unlock request is sent only after confirmation; errors building or showing the
        // dialog are logged, not thrown.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(HDLLinphoneMonitorActivity.this, R.style.CustomAlertDialog);
            builder.setTitle(R.string.lp_tipStr);
            builder.setMessage(R.string.tip_confirm_unlock);
            //提示框按钮.
            builder.setPositiveButton(R.string.lp_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The unlock itself is left to the app's call listener; without one,
                    // confirming just closes the dialog.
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
        // Unlike the intercom screen, leaving reports nothing to the call listener; it only hangs
        // up and finishes.
        HDLLinphoneKit.getInstance().hangUp();
        finish();
    }

    void setOpenDoorSuccess() {
        showToast(getString(R.string.lp_unlockSuccessfullyStr));
        // The icon stays disabled until the countdown's onFinish, so it cannot send a repeat
        // request for ten seconds.
        iv_lp_unlock.setEnabled(false);
        startOpenDoorCountdown();
    }

    void startOpenDoorCountdown() {
        mCountDownTimer.start();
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
        // Any call end or release closes the screen with the end-of-monitoring toast; finishing
        // then runs onDestroy, which removes this listener.
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {

                if (state == Call.State.End || state == Call.State.Released) {
                    showToast(getString(R.string.lp_endMonitoringStr));
                    finish();
                }
            }
        };
        Core core =HDLLinphoneKit.getInstance().getCore();
        if (core != null){
            // Remote video goes to the main view and the local preview to the second one, and the
            // microphone is turned off so no local audio is sent. Without a core, nothing is
            // bound.
            core.setNativeVideoWindowId(video_lp_rendering);
            core.setNativePreviewWindowId(video_lp_rendering2);
            core.addListener(mCoreListener);
            core.enableMic(false);
        }
    }

    void onDestroyLinphone() {

        Core core = HDLLinphoneKit.getInstance().getCore();
        if (core != null) {
            // Removing the listener and clearing both window ids stops the core from drawing into,
            // or calling back into, views of the destroyed activity.
            core.removeListener(mCoreListener);
            core.setNativeVideoWindowId(null);
            core.setNativePreviewWindowId(null);
        }
        // Drops this activity's references to the two surfaces.
        video_lp_rendering = null;
        video_lp_rendering2 = null;
    }

}
