/*
 * Built-in message types, each pairing the type name used when sending with its number.
 */
package cn.bmob.newim.bean;

/**
 * 消息类型：type为发送时的类型名，value为其编号，自定义类型的编号小于1
 */
public enum BmobIMMessageType {
    TEXT("txt", 1), IMAGE("image", 2), VOICE("voice", 3), VIDEO("video", 4), LOCATION("location", 5);

    private String type;
    private int value;

    BmobIMMessageType(String type, int value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    /**
     * @param type 消息类型名
     * @return 内置类型的编号，自定义类型（含空类型）为0
     */
    public static int getMessageTypeValue(String type) {
        // Linear search over five entries; a null or unknown name matches none and falls through,
        // e.g. "image" gives 2 and "custom" gives 0.
        for (BmobIMMessageType t : values()) {
            if (t.type.equals(type)) {
                return t.value;
            }
        }
        return 0;
    }
}
