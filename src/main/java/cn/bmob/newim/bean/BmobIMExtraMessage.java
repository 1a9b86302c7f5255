/*
 * Message whose extra string is generated from a map whenever one is set.
 */
package cn.bmob.newim.bean;

import org.json.JSONObject;

import java.util.Map;

/**
 * 带扩展属性的消息，自定义消息须继承此类；扩展属性以JSON形式放在extra中发送和保存
 */
public class BmobIMExtraMessage extends BmobIMMessage {

    private Map<String, Object> extraMap;

    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public void setExtraMap(Map<String, Object> extraMap) {
        this.extraMap = extraMap;
    }

    /**
     * A set map wins over any stored extra, e.g. {isTransient=true} yields {"isTransient":true};
     * with no map, the stored string is returned.
     */
    @Override
    public String getExtra() {
        if (extraMap != null) {
            return new JSONObject(extraMap).toString();
        }
        return super.getExtra();
    }
}
