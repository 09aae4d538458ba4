/*
 * Holds a group's id, name, type, tags, creator, parent name and head image. With no setters for
 * these, only deserialization fills them. choosed is a selection flag that screens set and read.
 * Being Serializable, a Group can be passed in an Intent or Bundle.
 */
package com.meltano.msc.mobilechinacreator.entity;

import java.io.Serializable;

/**
 * 群组信息（queryGroupInfo.group、queryStrangeGrpInfo.userGroup、searchGrp.grps）
 */
public class Group implements Serializable {
    /**
     * Fixed, so serialized copies stay readable while fields are added.
     */
    private static final long serialVersionUID = 1L;
    private String groupId;
    private String groupName;
    private String groupType;
    private String groupTags;
    private String createUser;
    private String parentName;
    private String headImg;
    private boolean choosed;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getGroupTags() {
        return groupTags;
    }

    public String getCreateUser() {
        return createUser;
    }

    public String getParentName() {
        return parentName;
    }

    public String getHeadImg() {
        return headImg;
    }

    public boolean isChoosed() {
        return choosed;
    }

    public void setChoosed(boolean choosed) {
        this.choosed = choosed;
    }
}
