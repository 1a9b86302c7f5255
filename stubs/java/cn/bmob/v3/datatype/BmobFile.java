package cn.bmob.v3.datatype;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UploadFileListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the maker's cloud file (not the real SDK): uploadblock sends the file's bytes to
 * the stand-in chat server's /upload, on the host of the system property bmob.im.host, and keeps
 * the address that server answers with.
 */
public class BmobFile {

    private final File file;
    private String fileUrl;

    public BmobFile(File file) {
        this.file = file;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * Uploads on a thread of its own; the listener hears the progress in percent, then done.
     */
    public void uploadblock(final UploadFileListener listener) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    fileUrl = upload(listener);
                    listener.done(null);
                } catch (BmobException e) {
                    listener.done(e);
                } catch (Exception e) {
                    listener.done(new BmobException(e));
                }
            }
        }, "BmobFile-upload").start();
    }

    private String upload(UploadFileListener listener) throws Exception {
        String host = System.getProperty("bmob.im.host", "im.bmob.cn");
        URL url = new URL("http://" + host + "/upload?appKey=" + URLEncoder.encode(String.valueOf(Bmob.getApplicationId()), "UTF-8")
                + "&name=" + URLEncoder.encode(file.getName(), "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        long total = file.length();
        conn.setFixedLengthStreamingMode(total);
        try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
            byte[] buf = new byte[8192];
            long written = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                written += n;
                listener.onProgress((int) (written * 100 / total));
            }
        }
        int code = conn.getResponseCode();
        InputStream body = code == 200 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (body != null) {
            byte[] buf = new byte[1024];
            int n;
            while ((n = body.read(buf)) > 0) {
                answer.write(buf, 0, n);
            }
            body.close();
        }
        String text = answer.toString("UTF-8");
        if (code != 200) {
            throw new BmobException(code, text);
        }
        return new JSONObject(text).getString("url");
    }
}
