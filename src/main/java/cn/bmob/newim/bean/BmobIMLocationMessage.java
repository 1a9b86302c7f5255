/*
 * Location message: the address is kept as a field, and the coordinates are offered as nested
 * metadata rather than as content.
 */
package cn.bmob.newim.bean;

import java.util.HashMap;
import java.util.Map;

/**位置类型的消息：地址作为内容，经纬度作为元数据
 */
public class BmobIMLocationMessage extends BmobIMExtraMessage {

    private String address;
    private double latitude;
    private double longitude;

    public BmobIMLocationMessage(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String getMsgType() {
        return BmobIMMessageType.LOCATION.getType();
    }

    public String getAddress() {
        return address;
    }

    /**
     * Wraps the coordinates one level down, e.g. 39.9 and 116.4 give {metaData={latitude=39.9,
     * longitude=116.4}}; a new map is built on each call.
     */
    protected Map<String, Object> getMetaData() {
        Map<String, Object> meta = new HashMap<String, Object>();
        meta.put("latitude", latitude);
        meta.put("longitude", longitude);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("metaData", meta);
        return map;
    }
}
