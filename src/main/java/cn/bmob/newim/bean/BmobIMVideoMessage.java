/*
 * Video message: a file message whose type name is always video and whose file metadata is the
 * inherited getMediaMetaData result.
 */
package cn.bmob.newim.bean;

import java.io.File;
import java.util.Map;

/**视频类型的消息
 */
public class BmobIMVideoMessage extends BmobIMFileMessage {

    public BmobIMVideoMessage() {
    }

    public BmobIMVideoMessage(String filePath) {
        super(filePath);
    }

    public BmobIMVideoMessage(File file) {
        super(file);
    }

    @Override
    public String getMsgType() {
        return BmobIMMessageType.VIDEO.getType();
    }

    protected Map<String, Object> getFileMetaData() {
        return getMediaMetaData();
    }
}
