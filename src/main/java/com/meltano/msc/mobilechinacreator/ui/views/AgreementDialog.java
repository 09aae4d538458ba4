/*
 * Modal agreement dialog with Cancel and Agree buttons that forwards taps to an optional
 * `AgreementDialogBtnClickListener`. `onCreate` inflates the layout, blocks back-key and
 * outside-touch cancelling, then wires both buttons. Cancel dismisses the dialog before calling
 * `cancel()`. Agree only calls `agree()` and leaves the dialog showing, so closing it on agreement
 * is up to the listener.
 */
package com.meltano.msc.mobilechinacreator.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;

public class AgreementDialog extends Dialog {

    private AgreementDialogBtnClickListener btnClickListener;

    public AgreementDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_agreement_dialog);
        // Together with the next line this leaves the two buttons as the only way to act on the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        init();
    }

    private void init() {
        TextView tvCancl = (TextView) findViewById(R.id.tvCancel);
        tvCancl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes first, so `cancel()` runs after the dialog has started closing.
                dismiss();
                if(btnClickListener!=null){
                    btnClickListener.cancel();
                }
            }
        });

        TextView tvAgree = (TextView) findViewById(R.id.tvAgree);
        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No `dismiss()` on this path; the dialog stays up unless the listener closes it.
                if(btnClickListener!=null){
                    btnClickListener.agree();
                }
            }
        });
    }

    /**
     * A null listener is allowed: Cancel then just dismisses and Agree does nothing.
     */
    public void setBtnClickListener(AgreementDialogBtnClickListener btnClickListener) {
        this.btnClickListener = btnClickListener;
    }

    public interface AgreementDialogBtnClickListener{
        void read();
        void agree();
        void cancel();
    }




}
