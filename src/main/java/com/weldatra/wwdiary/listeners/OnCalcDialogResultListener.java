/*
 * Single-method callback that receives a result passed as a string.
 */
package com.weldatra.wwdiary.listeners;

public interface OnCalcDialogResultListener {

    @SuppressWarnings("unused")
    void onDialogResult(String result);

}
