/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters, logging each call. md5crypt does the hashing, and hex turns each digest byte into
 * two characters looked up in the shared base table.
 */
package kd.scm.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AwsMD5Util {
    private static final Log logger = LogFactory.getLog(AwsMD5Util.class);

    public static String md5crypt(String input) {
        logger.info("【发票云】token生成");

        // Capacity 32 fits the two characters per byte of a 16-byte MD5 digest exactly.
        StringBuilder sb = new StringBuilder(32);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            if(input == null){
                throw new RuntimeException("md5 input string couldn't null");
            }
            md5.update(input.getBytes("utf-8"));
            byte[] digest = md5.digest();
            for (byte d : digest) {
                sb.append(hex(d));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new KDException(e, new ErrorCode("md5 error", "not exist md5 instance"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }


    //十六进制下数字到字符的映射数组
    private final static char[] base = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * 把一个byte类型的数转换成十六进制的ASCII表示
     */
    public static char[] hex(byte b)
    {
        int low = b & 0xf;
        // The mask after the shift removes sign extension. For byte -1, the shift gives -1 and -1
        // & 0xf gives 15, so 0xFF renders as "ff" instead of indexing base with a negative number.
        int high = (b >> 4) & 0xf;
        char[] cs = new char[2];
        cs[0] = base[high];
        cs[1] = base[low];
        return cs;
    }
}
