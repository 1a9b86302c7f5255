package cn.bmob.newim.bean;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UploadFileListener;

import java.io.File;

/**
 *@ClassName BmobIMFileMessage
 */
public class BmobIMFileMessage extends IMFileMessage {

    /**
     * Set only by the file constructors. With the no-argument constructor it stays null, and
     * upload then reports ERROR_SDK_PARAMS_NULL.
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
            // On success the listener receives the uploaded file URL. Errors from the upload, or
            // exceptions thrown while starting it, are passed on as BmobException.
            bmobFile.uploadblock(new UploadFileListener() {
                @Override
                public void done(BmobException e) {
                    if (e == null) {
                        listener.internalDone(bmobFile.getFileUrl(), null);
                    } else {
                        listener.internalDone(new BmobException(e.getErrorCode(), e.getMessage()));
                    }
                }

                @Override
                public void onProgress(Integer value) {
                    listener.internalProgress(value);
                }

            });

        } catch (final Exception e) {
            listener.internalDone(new BmobException(e.getMessage()));
        }
    }

    public BmobFile getBmobFile() {
        return bmobFile;
    }
}
