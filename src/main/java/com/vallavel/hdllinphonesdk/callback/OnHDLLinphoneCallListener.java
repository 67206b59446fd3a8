package com.vallavel.hdllinphonesdk.callback;

/**
 * What the user does on a call screen, told to the library's caller.
 */
public interface OnHDLLinphoneCallListener {
    /**
     * Called once the screen accepts or places the call.
     */
    void onAnswerAction();

    /** @param callTime seconds talked */
    void onHangUpAction(int callTime);

    /**
     * Hanging up before answering gives this, not onHangUpAction.
     */
    void onRejectCallAction();

    /** The caller opens the door and reports the result through HDLLinphoneKit. */
    void onUnlockAction();
}
