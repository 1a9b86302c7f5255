/*
 * Carries an app key and a user objectId and turns them into the JSON body bytes of the auth
 * request, together with a fixed device type and the installation id taken from the client
 * context.
 */
package cn.bmob.newim.core.packet.entity;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.util.ByteUnits;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与服务端交互发送用户Ac对象
 */
public class AuthData extends BaseData
{
    private static final long serialVersionUID = 1L;

    private String appkey;

    private String objectId;

    public AuthData(){

    }

    public AuthData(String appkey, String objectId){
        this.appkey = appkey;
        this.objectId = objectId;
    }

   
    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public byte[] toByte() {
        // A JSONException is only logged, so the object is still serialized with whatever keys
        // were put before the failure. A null appkey or objectId leaves that key out, because
        // org.json's put removes the mapping for a null value.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_APP_KEY, appkey);
            jsonObject.put(JSON_DEVICE_TYPE, "android");
            jsonObject.put(JSON_INSTALLATION_KEY, Utils.getInstallationId(BmobIMClient.getContext()));
            jsonObject.put(JSON_OBJECT_ID, objectId);
            IMLogger.i("Auth Json：\n" + jsonObject.toString());
        } catch (JSONException e) {
            IMLogger.e(e);
        }
        return ByteUnits.string2Byte(jsonObject.toString());
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
