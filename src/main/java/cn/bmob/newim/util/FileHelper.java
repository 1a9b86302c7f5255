/*
 * Static helpers that read metadata from local media files into maps with the keys "format",
 * "duration", "width" and "height". For audio and video the format comes from the file extension;
 * for images it comes from the bitmap decoder.
 */
package cn.bmob.newim.util;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileHelper {
    /**
     * 获取媒体文件信息
     *
     * @param file
     * @return
     */
    public static Map<String, Object> getMediaInfo(File file) {
        Map<String, Object> info_map = new HashMap<String, Object>();
        String format = "";
        double duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Any failure, including a missing duration where parseLong receives null, returns format
        // "" and duration 0.0; the finally block releases the retriever in every case.
        try {
            mmr.setDataSource(file.getAbsolutePath());
            String dura = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //时长，毫秒
            format = getMimeType(file.getAbsolutePath());
            duration = Long.parseLong(dura);
            // Milliseconds to seconds as a double, for example 2500 gives 2.5.
            duration = duration / 1000;
        } catch (Exception e) {
            info_map.put("format", "");
            info_map.put("duration", 0.0);
            return info_map;
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        info_map.put("format", format);
        info_map.put("duration", duration);
        return info_map;
    }

    /**
     * 获取后缀名，图片形如：jpg,png等
     *
     * @param url 文件路径
     * @return
     */
    public static String getMimeType(String url) {
        // Returns the MIME subtype, not the file extension. For example, "photo.jpg" maps to
        // "image/jpeg", which gives "jpeg". An extension with no MIME type is returned as it is.
        String suffix;
        String type = MimeTypeMap.getFileExtensionFromUrl(url);
        String mime = type != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(type) : null;
        if (mime == null) {
            suffix = type;
        } else if (mime.contains("/")) {
            suffix = mime.split("/")[1];
        } else {
            suffix = mime;
        }
        return suffix;
    }

    /**
     * 图片信息，宽、高及格式
     *
     * @param file
     * @return
     */
    public static Map<String, Object> getImageMeta(File file) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated; decodeFile returns null
        // here and the results are read from newOpts.
        newOpts.inJustDecodeBounds = true; //只读边,不读内容
        BitmapFactory.decodeFile(file.getAbsolutePath(), newOpts);
        // If the file cannot be decoded, width and height come back as -1 and format as null.
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        String format = newOpts.outMimeType; //图片类型
        Map<String, Object> info_map = new HashMap<String, Object>();
        info_map.put("format", format);
        info_map.put("width", w);
        info_map.put("height", h);
        return info_map;
    }

}
