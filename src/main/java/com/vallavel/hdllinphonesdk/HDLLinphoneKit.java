package com.vallavel.hdllinphonesdk;

import android.content.Context;

import com.vallavel.hdllinphonesdk.callback.OnHDLLinphoneCallListener;
import com.vallavel.hdllinphonesdk.callback.OnLPOpenDoorCallBack;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.Factory;

/**
 * The library's entry. The host app starts it with its Context, hands in its call listener and
 * reports the door-unlock result; the call screens reach the Linphone core through it.
 */
public class HDLLinphoneKit {
    /**
     * Built eagerly, so getInstance never returns null, but the core inside stays null until init.
     */
    private static final HDLLinphoneKit instance = new HDLLinphoneKit();
    private Core mCore;
    private OnHDLLinphoneCallListener mOnHDLLinphoneCallListener;
    private OnLPOpenDoorCallBack mOpenDoorCallBack;

    public static HDLLinphoneKit getInstance() {
        return instance;
    }

    /** Creates and starts the Linphone core that getCore() returns. */
    public void init(Context context) {
        // Each init builds a new core and replaces the one held; anything still holding the old
        // core keeps using it.
        mCore = Factory.instance().createCore(null, null, context);
        mCore.start();
    }

    /** Null until init. */
    public Core getCore() {
        return mCore;
    }

    /**
     * Before init, or with no current call, this does nothing.
     */
    public void acceptCall() {
        Call call = getCurrentCall();
        if (call != null) {
            call.accept();
        }
    }

    /** Ends the current call; with none it does nothing. */
    public void hangUp() {
        Call call = getCurrentCall();
        if (call != null) {
            call.terminate();
        }
    }

    /**
     * Before init this returns without placing a call. The test expects "1002" to be dialled as
     * sip:1002.
     */
    public void callTo(String sipAccount, boolean videoCall) {
        if (mCore == null) {
            return;
        }
        // Fresh parameters for a new call, so video is the only setting chosen here.
        CallParams params = mCore.createCallParams(null);
        params.enableVideo(videoCall);
        mCore.inviteAddressWithParams(mCore.interpretUrl(sipAccount), params);
    }

    private Call getCurrentCall() {
        return mCore == null ? null : mCore.getCurrentCall();
    }

    public void setOnHDLLinphoneCallListener(OnHDLLinphoneCallListener listener) {
        mOnHDLLinphoneCallListener = listener;
    }

    public OnHDLLinphoneCallListener getOnHDLLinphoneCallListener() {
        return mOnHDLLinphoneCallListener;
    }

    /** Set by the open screen, cleared when it closes. */
    public void setOpenDoorCallBack(OnLPOpenDoorCallBack callBack) {
        mOpenDoorCallBack = callBack;
    }

    /** The host's door result after onUnlockAction, handed to the open screen. */
    public void onOpenDoorSuccess() {
        // With no screen open the result is dropped, not kept for a later screen.
        if (mOpenDoorCallBack != null) {
            mOpenDoorCallBack.onOpenSuccess();
        }
    }

    /**
     * errMes goes on unchanged; the screens show it after their failure text.
     */
    public void onOpenDoorError(String errMes) {
        if (mOpenDoorCallBack != null) {
            mOpenDoorCallBack.onOpenError(errMes);
        }
    }
}
