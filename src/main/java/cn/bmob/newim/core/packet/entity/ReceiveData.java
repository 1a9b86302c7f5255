/*
 * Parses one message from JSON using BaseData's key names and derives the transient flag from
 * extra.
 */
package cn.bmob.newim.core.packet.entity;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 服务端推送或离线查询返回的一条消息
 */
public class ReceiveData implements Serializable {

    private String fromId;
    private String toId;
    private String type;
    private int subType;
    private String content;
    private String extra;
    private long createTime;
    private boolean isTransient;

    public ReceiveData(JSONObject json) {
        fromId = json.optString(BaseData.JSON_FROMID);
        toId = json.optString(BaseData.JSON_TOID);
        type = json.optString(BaseData.JSON_TYPE);
        // Missing fields take org.json's opt defaults, so a missing subType or createTime reads as
        // 0.
        subType = json.optInt(BaseData.JSON_SUBTYPE);
        content = json.optString(BaseData.JSON_CONTENT);
        // A missing key and a JSON null both give null rather than text.
        extra = json.isNull(BaseData.JSON_EXTRA) ? null : json.optString(BaseData.JSON_EXTRA);
        createTime = json.optLong(BaseData.JSON_CREATE_TIME);
        // 自定义消息的暂态标记放在extra中
        JSONObject extraJson = extra == null ? null : toJson(extra);
        // An extra that is not a JSON object, or that lacks isTransient, gives false; e.g. an
        // extra of {"isTransient":true} gives true.
        isTransient = extraJson != null && extraJson.optBoolean("isTransient");
    }

    /**
     * A parse failure is turned into null, so a malformed extra never aborts the constructor.
     */
    private static JSONObject toJson(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    public String getFromId() {
        return fromId;
    }

    public String getToId() {
        return toId;
    }

    public String getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean isTransient() {
        return isTransient;
    }
}
