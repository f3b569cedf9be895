package com.lib.utils;

public class ByteUtils {

    private static final byte[] HEX = "0123456789ABCDEF".getBytes();

    /**
     * Writes ascLen upper-case hex characters, two for each byte of bcd.
     */
    public static void bcd2Asc(byte[] asc, byte[] bcd, int ascLen) {
        for (int i = 0; i < ascLen; i++) {
            int b = bcd[i / 2] & 0xFF;
            asc[i] = HEX[(i % 2 == 0) ? (b >> 4) : (b & 0x0F)];
        }
    }

    /**
     * Packs two characters into each byte. Hex letters of either case give their value and any
     * other character its low four bits, so the track separator '=' packs as D.
     */
    public static void asc2Bcd(byte[] bcd, byte[] asc, int ascLen) {
        for (int i = 0; i < ascLen / 2; i++) {
            bcd[i] = (byte) ((nibble(asc[i * 2]) << 4) | nibble(asc[i * 2 + 1]));
        }
    }

    private static int nibble(byte c) {
        if ((c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
            return (c & 0x0F) + 9;
        }
        return c & 0x0F;
    }

    public static String bytes2HexString(byte[] b) {
        byte[] asc = new byte[b.length * 2];
        bcd2Asc(asc, b, asc.length);
        return new String(asc);
    }

    /**
     * Returns 0 when the first len bytes agree, 1 otherwise.
     */
    public static int comparabytes(byte[] a, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) {
                return 1;
            }
        }
        return 0;
    }

    public static void do_xor_urovo(byte[] dst, byte[] src, int len) {
        for (int i = 0; i < len; i++) {
            dst[i] ^= src[i];
        }
    }
}
