/*
 * Turns a file message into an upload through a BmobFile and reads media metadata from its local
 * file. The File constructor hands the file to IMFileMessage and creates the BmobFile that upload
 * reports through a FileUploadListener, which is how BmobIMConversation gets the remote URL before
 * sending.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.newim.util.FileHelper;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UploadFileListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 *@ClassName BmobIMFileMessage
 */
public class BmobIMFileMessage extends IMFileMessage {

    /**
     * Stays null after the no-argument constructor, in which case upload reports a params error
     * instead of uploading.
     */
    protected BmobFile bmobFile;

    public BmobIMFileMessage(){

    }

    public BmobIMFileMessage(String filePath) {
        this(new File(filePath));
    }

    public BmobIMFileMessage(File file) {
        super(file);
        this.bmobFile=new BmobFile(file);
    }

    @Override
    public void upload(final FileUploadListener listener) {
        if(bmobFile==null){
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getValue(), "bmobFile is null"));
            return;
        }
        try {
            // Progress values are forwarded unchanged, and on success the listener receives the
            // file URL that BmobFile reports.
            bmobFile.uploadblock(new UploadFileListener() {
                @Override
                public void done(BmobException e) {
                    if (e == null) {
                        listener.internalDone(bmobFile.getFileUrl(), null);
                    } else {
                        // The error is wrapped again with only its code and message.
                        listener.internalDone(new BmobException(e.getErrorCode(), e.getMessage()));
                    }
                }

                @Override
                public void onProgress(Integer value) {
                    listener.internalProgress(value);
                }

            });

        } catch (final Exception e) {
            // Catches exceptions thrown while starting the upload and reports only their message.
            listener.internalDone(new BmobException(e.getMessage()));
        }
    }

    /**
     * 语音、视频的元数据：格式、时长和文件大小；没有本地路径时为null
     */
    protected Map<String, Object> getMediaMetaData() {
        // Returns null without a local path. Otherwise it clears and reuses attr, so a 2048-byte
        // file yields {"metaData": {..., "size": 2048}}.
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }
        if (attr == null) {
            attr = new HashMap<String, Object>();
        }
        attr.clear();
        File file = new File(localPath);
        Map<String, Object> metaMap = FileHelper.getMediaInfo(file);
        metaMap.put("size", file.length());
        attr.put("metaData", metaMap);
        return attr;
    }

    public BmobFile getBmobFile() {
        return bmobFile;
    }
}
