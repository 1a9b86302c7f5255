/*
 * Serializable value holder for a group's id, name, avatar and link. All four are set once through
 * the constructor, and there are no setters.
 */
package cn.bmob.newim.bean;

import java.io.Serializable;

/**
 * 群组信息
 */
public class BmobIMGroup implements Serializable {

    private String groupId;
    private String groupName;
    private String groupAvatar;
    private String groupUrl;

    public BmobIMGroup(String groupId, String groupName, String groupAvatar, String groupUrl) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupAvatar = groupAvatar;
        this.groupUrl = groupUrl;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupUrl() {
        return groupUrl;
    }
}
