package kd.scm.common.util;

public class MD5Util {

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes (the same digest as AwsMD5Util).
     */
    public static String encode(String text) {
        return AwsMD5Util.md5crypt(text);
    }
}
