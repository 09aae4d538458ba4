package com.meltano.msc.mobilechinacreator.constant;

/**
 * @Description 组织类型
 */
public class OrgType {
    /**讨论组聊天*/
    public final static String CHAT="Chat";
    /**分组聊天*/
    public final static String GROUP="Group";
}
