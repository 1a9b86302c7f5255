/*
 * Base for data sent to the server, with the JSON key names shared with ReceiveData, which reads
 * incoming messages under the same keys.
 */
package cn.bmob.newim.core.packet.entity;

import java.io.Serializable;

/**
 * 与服务端交互的数据，以JSON发送
 */
public abstract class BaseData implements Serializable {

    public static final String JSON_APP_KEY = "appKey";
    public static final String JSON_DEVICE_TYPE = "deviceType";
    public static final String JSON_INSTALLATION_KEY = "installationId";
    public static final String JSON_OBJECT_ID = "objectId";
    public static final String JSON_TOID = "toId";
    public static final String JSON_FROMID = "fromId";
    public static final String JSON_TYPE = "type";
    public static final String JSON_SUBTYPE = "subType";
    public static final String JSON_CONTENT = "content";
    public static final String JSON_EXTRA = "extra";
    public static final String JSON_CREATE_TIME = "createTime";

    /**
     * Each subclass serializes itself into the bytes to send.
     */
    public abstract byte[] toByte();
}
