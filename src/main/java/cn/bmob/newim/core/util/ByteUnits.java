package cn.bmob.newim.core.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.charset.Charset;

/**
 * byte转换工具
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class ByteUnits {

    /**
     * byte[] to string
     * @param data
     * @return
     */
    public static String byte2String(byte[] data) {
        // Decodes as UTF-8. A null array throws NullPointerException.
        return new String(data, Charset.forName("utf-8"));
    }

    /**
     * string to byte[]
     * @param string
     * @return
     */
    public static byte[] string2Byte(String string) {
        // Both null and an empty string give a zero-length array.
        if (string != null && string.length() > 0)
            return string.getBytes(Charset.forName("utf-8"));
        return "".getBytes(Charset.forName("utf-8"));
    }

    /**
     * byte[] to int (big endian)
     * @param b
     * @param start
     * @return
     */
    public static int bytes2IntBE(byte[] b, int start) {
        // Reads exactly b[start..start+3] with the most significant byte first.
        return bytes2Int(b, start, 4, true);
    }

    /**
     * byte[] to short (big endian)
     * @param b
     * @param start
     * @return
     */
    public static short bytes2ShortBE(byte[] b, int start) {
        return bytes2Short(b, start, 2, true);
    }

    /**
     * byte[] to int (big endian)
     * @param b
     * @return
     */
    public static int bytes2IntBE(byte[] b) {
        // The length goes through len % 5 in bytes2Int. An array of 1 to 4 bytes is read whole; a
        // 6-byte array reads only b[0]. Example: {0x00,0x00,0x01,0x02} gives 258.
        return bytes2Int(b, 0, b.length, true);
    }

    /**
     * byte[] to short (big endian)
     * @param b
     * @return
     */
    public static short bytes2ShortBE(byte[] b) {
        return bytes2Short(b, 0, b.length, true);
    }

    /**
     * int to byte[] (big endian)
     * @param value
     * @return
     */
    public static byte[] int2BytesBE(int value) {
        byte[] mBytes = new byte[4];
        // The low byte is written to the last index. For example 258 gives {0x00,0x00,0x01,0x02},
        // and -1 gives four 0xFF bytes.
        for (int i = 3; i >= 0; i--) {
            mBytes[i] = (byte) (value & 0xFF);
            value = value >> 8;
        }
        return mBytes;
    }

    /**
     * short to byte[] (big endian)
     * @param value
     * @return
     */
    public static byte[] short2BytesBE(int value) {
        // Only the low 16 bits of value are kept. For example 0x12345 gives {0x23,0x45}.
        byte[] mBytes = new byte[2];
        for (int i = 1; i >= 0; i--) {
            mBytes[i] = (byte) (value & 0xFF);
            value = value >> 8;
        }
        return mBytes;
    }

    /*
     * byte[] -> int变换办法二
     */
    private static int bytes2Int(byte[] b, int start, int len, boolean isBigEnding) {
        int sum = 0;
        // len % 5 keeps the byte count in 0..4; a count of 0 returns 0.
        int end = start + len % 5; // 长度不能超过4
        int s = 0;
        if (isBigEnding) {
            for (int i = end - 1; i >= start; i--) {
                // & 0xFF stops a negative byte from sign-extending. s counts up from the last
                // byte, so b[end-1] is the least significant.
                sum |= (b[i] & 0xFF) << (s * 8);
                s++;
            }
        } else {
            for (int i = start; i < end; i++) {
                sum |= (b[i] & 0xFF) << (i * 8);
            }
        }
        return sum;
    }

    private static short bytes2Short(byte[] b, int start, int len, boolean isBigEnding) {
        short sum = 0;
        // len % 3 keeps the byte count in 0..2.
        int end = start + len % 3; // 长度不能超过2
        int s = 0;
        if (isBigEnding) {
            for (int i = end - 1; i >= start; i--) {
                // The compound assignment narrows to short. For example {0xFF,0xFE} gives -2.
                sum |= (b[i] & 0xFF) << (s * 8);
                s++;
            }
        } else {
            for (int i = start; i < end; i++) {
                sum |= (b[i] & 0xFF) << (i * 8);
            }
        }
        return sum;
    }

}
