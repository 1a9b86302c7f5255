/*
 * Copies a chat message's recipient, type, conversation type, content and extra when it is
 * constructed, and writes them as the JSON body of a send-message request.
 */
package cn.bmob.newim.core.packet.entity;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.util.ByteUnits;
import cn.bmob.newim.util.IMLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SendData extends BaseData{
    private static final long serialVersionUID = 1L;

    private String toId;
    private String type;
    private int subType;
    private String content;
    private String extra;

    public SendData(BmobIMMessage msg){
        this.toId = msg.getToId();
        this.type = msg.getMsgType();
        this.content=msg.getContent();
        this.extra= msg.getExtra();
        this.subType = msg.getConversationType();
    }

    @Override
    public byte[] toByte() {
        // Later reassignments on the source message do not show here, because the fields were
        // copied in the constructor. A JSONException is only logged, and the partly filled object
        // is still returned as bytes.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_TOID, toId);
            jsonObject.put(JSON_TYPE, type);
            jsonObject.put(JSON_SUBTYPE,subType);
            jsonObject.put(JSON_CONTENT, content);
            jsonObject.put(JSON_EXTRA,extra);
            IMLogger.i("Send Json：\n" + jsonObject.toString());
        } catch (JSONException e) {
            IMLogger.e(e);
        }
        return ByteUnits.string2Byte(jsonObject.toString());
    }

}
