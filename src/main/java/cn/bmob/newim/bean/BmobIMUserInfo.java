/*
 * Serializable user record holding a local row id, the external user id, a display name and an
 * avatar.
 */
package cn.bmob.newim.bean;

import java.io.Serializable;

/**
 * 用户信息，对应本地数据库的user表
 */
public class BmobIMUserInfo implements Serializable {

    private Long id;
    private String userId;
    private String name;
    private String avatar;

    public BmobIMUserInfo() {
    }

    /**
     * Leaves the local id null; the example builds its peer this way, using the peer id as the
     * name.
     */
    public BmobIMUserInfo(String userId, String name, String avatar) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
    }

    /**
     * Delegates the three user fields first, then sets the row id.
     */
    public BmobIMUserInfo(Long id, String userId, String name, String avatar) {
        this(userId, name, avatar);
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
