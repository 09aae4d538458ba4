/*
 * Callback pair for a confirm-or-cancel choice.
 */
package com.meltano.msc.mobilechinacreator.ui.listener;

public interface OnClickOKListener {

    void doOK();

    void doCancel();

}
