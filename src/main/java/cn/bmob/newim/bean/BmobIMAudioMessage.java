/*
 * Voice message: a file message whose type name is always voice and whose file metadata is the
 * inherited getMediaMetaData result.
 */
package cn.bmob.newim.bean;

import java.io.File;
import java.util.Map;

/**语音类型的消息
 */
public class BmobIMAudioMessage extends BmobIMFileMessage {

    public BmobIMAudioMessage() {
    }

    public BmobIMAudioMessage(String filePath) {
        super(filePath);
    }

    public BmobIMAudioMessage(File file) {
        super(file);
    }

    @Override
    public String getMsgType() {
        return BmobIMMessageType.VOICE.getType();
    }

    protected Map<String, Object> getFileMetaData() {
        return getMediaMetaData();
    }
}
