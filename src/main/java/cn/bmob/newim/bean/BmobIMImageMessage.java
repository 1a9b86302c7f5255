/*
 * Image variant of the file message: its type is fixed to IMAGE, buildFromDB rebuilds one from
 * stored content, and getFileMetaData supplies the image metadata that
 * BmobIMConversation.createExtra copies into the extra map.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.util.FileHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**图片类型的消息
 */
public class BmobIMImageMessage extends BmobIMFileMessage{

    public BmobIMImageMessage() {
    }

    public BmobIMImageMessage(String filePath) {
        super(filePath);
    }

    public BmobIMImageMessage(File file) {
        super(file);
    }

    @Override
    public String getMsgType() {
        return BmobIMMessageType.IMAGE.getType();
    }


    /**
     * Parses only IMAGE messages and throws a RuntimeException for any other type.
     */
    private BmobIMImageMessage(BmobIMMessage msg){
        if(msg.getMsgType().equals(BmobIMMessageType.IMAGE.getType())) {
            super.parse(msg);
        }else{
            throw new RuntimeException("msg type is not image");
        }
    }

    public static BmobIMImageMessage buildFromDB(boolean fileExist, BmobIMMessage msg){
        BmobIMImageMessage imageMessage = new BmobIMImageMessage(msg);
        if (!fileExist) {// 内容作为远程地址
            String remoteUrl = msg.getContent();
            if (!remoteUrl.startsWith("http") && remoteUrl.contains("&")) {//内容为 本地路径&远程地址 时取远程地址
                remoteUrl = remoteUrl.substring(remoteUrl.indexOf("&") + 1);
            }
            imageMessage.setRemoteUrl(remoteUrl);
        } else {
            String localPath = imageMessage.getContent();
            if(localPath.startsWith("http")){
                imageMessage.setRemoteUrl(localPath);
            }else{
                if(localPath.contains("&")){//内容为 本地路径&远程地址 时取本地路径
                    localPath = localPath.split("&")[0];
                }
                String filePath = "file:///" + localPath;
                imageMessage.setLocalPath(filePath);
            }
        }

        return imageMessage;
    }


    /**
     * Like getMediaMetaData but uses the image reader: without a local path it returns null, and
     * otherwise attr is cleared and refilled each time.
     */
    protected Map<String, Object> getFileMetaData() {
        Map<String, Object> metaMap = null;
        if (!TextUtils.isEmpty(localPath)) {
            if (attr == null) {
                attr = new HashMap<String, Object>();
            }
            // 每次更新，清空旧的meta data
            attr.clear();

            File file=new File(localPath);
            metaMap = FileHelper.getImageMeta(file);
            metaMap.put("size", file.length());
            attr.put("metaData", metaMap);
            return attr;
        }
        return null;
    }
}
