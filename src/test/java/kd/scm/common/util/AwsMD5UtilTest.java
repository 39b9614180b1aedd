/*
 * Checks that md5crypt returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex digits,
 * including for empty and non-ASCII input, and that null is rejected with a fixed message.
 */
package kd.scm.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AwsMD5UtilTest {

    @Test
    void md5cryptGivesLowerHexOfUtf8Bytes() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AwsMD5Util.md5crypt("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AwsMD5Util.md5crypt(""));
        assertEquals("0030dfafccdd19dd8e3f83f61a201651", AwsMD5Util.md5crypt("发票"));
        // hex renders one byte as two lowercase digits: -1 is 0xff, and 5 is zero-padded to 05.
        assertArrayEquals(new char[] { 'f', 'f' }, AwsMD5Util.hex((byte) -1));
        assertArrayEquals(new char[] { '0', '5' }, AwsMD5Util.hex((byte) 5));
    }

    @Test
    void md5cryptRejectsNull() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> AwsMD5Util.md5crypt(null));
        assertEquals("md5 input string couldn't null", e.getMessage());
    }
}
