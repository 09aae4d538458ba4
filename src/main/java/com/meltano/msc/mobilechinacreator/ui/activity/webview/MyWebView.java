/*
 * A WebView subclass that adds only the two-argument constructor needed to inflate it from a
 * layout.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of WebActivity's layout.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
