/*
 * Holds an int result code that screens send back when the theme has changed.
 */
package com.meltano.msc.mobilechinacreator.constant;

/**
 * @Description 页面返回code的常量
 */
public class ResultConstant {

    public final static int RESULT_THEME_CHANGED = 10001;
}
