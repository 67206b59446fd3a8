package com.vallavel.hdllinphonesdk.callback;

/**
 * The door-unlock result, handed by HDLLinphoneKit to the screen that is open.
 */
public interface OnLPOpenDoorCallBack {
    void onOpenSuccess();

    /**
     * errMes is shown after the screen's failure text.
     */
    void onOpenError(String errMes);
}
