package com.meltano.msc.mobilechinacreator.ui.views.slideview;

import android.view.View;
import android.view.ViewGroup;

/**
 * SlidingMenu Activity Base
 */
public interface SlidingActivityBase {

    /**
     * 设置SlidingMenu的内容页面
     * 
     * @param v
     *            the new content
     * @param params
     *            the layout params
     */
    public void setBehindContentView(View v, ViewGroup.LayoutParams params);

    /**
     * 设置SlidingMenu的人容页面
     * 
     * @param v
     *            the new content
     */
    public void setBehindContentView(View v);

    /**
     * 设置内容页面
     * 
     * @param id
     *            the resource id of the view
     */
    public void setBehindContentView(int id);

    /**
     * 
     * @return SlidingMenu
     */
    public SlidingMenu getSlidingMenu();

    /**
     * 呈现内容
     */
    public void showContent();

    /**
     * 显示左侧页面
     */

    public void showMenu();

    /**
     * 显示右侧页面
     */
    public void showSecondaryMenu();

    /**
     * 切换菜单的状态
     */
    public void toggle();

    /**
     * 设置ActionBar是否响应菜单打开
     * @param slidingActionBarEnabled 
     */
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
}
