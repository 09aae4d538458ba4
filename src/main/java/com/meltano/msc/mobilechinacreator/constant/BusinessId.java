package com.meltano.msc.mobilechinacreator.constant;

/**
 * @Description 推送命令消息的业务类型，会话id为 "cmd_" + 业务类型
 */
public class BusinessId {
    /**好友验证*/
    public final static String FRIEND_VALIDATE = "friendValidate";
    /**入群申请*/
    public final static String APPLY_TO_JOIN_GROUP = "applyToJoinGrp";
    /**入群邀请*/
    public final static String SEND_JOIN_GRP_REQUEST = "sendJoinGrpRequest";
}
