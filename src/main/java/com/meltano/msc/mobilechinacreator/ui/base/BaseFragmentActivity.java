package com.meltano.msc.mobilechinacreator.ui.base;

import androidx.fragment.app.FragmentActivity;

/**
 * The base of the screens that host fragments in their own tab host (the task centre).
 */
public class BaseFragmentActivity extends FragmentActivity {
}
