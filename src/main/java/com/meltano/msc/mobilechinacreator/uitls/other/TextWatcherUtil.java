/*
 * Makes a button clickable only while an EditText holds non-blank text. checkText attaches a
 * listener that, on each text change, copies its own EditText, button and type into the static
 * fields, then delegates to the shared static textWatcher, which reads only those fields. Because
 * every checkText call overwrites the statics, that refresh before delegating keeps the shared
 * watcher styling the right button. Type 1 also swaps the button background.
 */
package com.meltano.msc.mobilechinacreator.uitls.other;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;

/**
 * Function：	给editText添加文字监听， 传参（edit，button）edit输入后button可点击
 */

public class TextWatcherUtil {
    public static EditText eText ;
    public static Button bBtn ;
    public static int types ;

    /**
     * The button is left as it is until the first text change; no styling is applied here.
     */
    public static void checkText(final EditText editText,final Button button ,final int type){
        eText = editText ;
        bBtn = button;
        types = type ;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Another checkText call may have replaced the statics since this listener was
                // attached.
                eText = editText ;
                bBtn = button;
                types = type ;
                textWatcher.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public static TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the static eText rather than s, so the statics must already point at the
            // edited field.
            if (StringUtil.isBlank(eText.getText().toString())) {
                // Only type 1 changes the background; every type updates clickability and text
                // colour.
                if (types == 1){
                    bBtn.setBackgroundResource(R.drawable.lan_kuang_bj_hui);
                }
                bBtn.setClickable(false);
                bBtn.setTextColor(Color.parseColor("#d3e7fe"));
            }else {
                if (types == 1) {
                    bBtn.setBackgroundResource(R.drawable.btn_detail_kuang_fan_selector);
                }
                bBtn.setClickable(true);
                bBtn.setTextColor(Color.parseColor("#ffffff"));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
