/*
 * Defines string keys for skin settings: skin and font identifiers, chat background, wallpaper and
 * blurred wallpaper names, and a set of named colours. Each value is identical to its constant's
 * name.
 */
package com.meltano.msc.mobilechinacreator.constant;

/**
 * @Description 皮肤的常量
 */
public class SkinConstant {

    public final static String SKIN_ID="SKIN_ID";
    public final static String FONT_ID="FONT_ID";
    public final static String FONT_STRING_ID="FONT_STRING_ID";
    public final static String CHAT_BACKGROUND="CHAT_BACKGROUND";
    public final static String WALL_PAPER_NAME="WALL_PAPER_NAME";
    public final static String BLUR_WALL_PAPER_NAME="BLUR_WALL_PAPER_NAME";
    /**
     * The COLOR_ keys name colours for titles, content, main tabs in normal and selected states,
     * split lines and the mask background.
     */
    public final static String COLOR_COMMON_TITLE="COLOR_COMMON_TITLE";
    public final static String COLOR_COMMON_CONTENT="COLOR_COMMON_CONTENT";
    public final static String COLOR_COMMON_TITLE_BLUE="COLOR_COMMON_TITLE_BLUE";
    public final static String COLOR_COMMON_WHITE="COLOR_COMMON_WHITE";
    public final static String COLOR_MAIN_TAB_NORMAL="COLOR_MAIN_TAB_NORMAL";
    public final static String COLOR_MAIN_TAB_SELECTED="COLOR_MAIN_TAB_SELECTED";
    public final static String COLOR_SPLIT="COLOR_SPLIT";
    public final static String COLOR_MASK_BG="COLOR_MASK_BG";

}
