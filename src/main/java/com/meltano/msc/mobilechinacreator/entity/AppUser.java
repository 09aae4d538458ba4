/*
 * Carries one app entry of the user's home page: its app id, whether it is on the home page, and
 * its sort position, which is the only field read back here.
 */
package com.meltano.msc.mobilechinacreator.entity;

/**
 * 用户首页应用：应用ID、是否在首页、排序（setHomeApps 上传）
 */
public class AppUser {
    private String appId;
    private String isHome;
    private int sort;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setIsHome(String isHome) {
        this.isHome = isHome;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getSort() {
        return sort;
    }
}
