/*
 * Shared base for row holders, holding the context and image loader that subclasses assign.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;

import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

public class BaseHolder {
    protected Context context;
    protected BitmapUtils imageFetcher;
}
