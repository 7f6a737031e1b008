/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's content, and both results go
 * through toHex.
 */
package com.obtazo.library.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 as 32 lower-case hex digits.
 */
public final class DigestUtil {

    private DigestUtil() {
    }

    public static String getMD5Str(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            // Any failure, a null s included, is turned into an unchecked IllegalStateException
            // rather than passed on as a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String getMd5ByFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            // Feeds the file in 8 KB chunks, so large files are hashed without being loaded whole.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtil.close(in);
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Each byte gives two digits, high nibble first. Masking with 0xf drops the sign, so
            // byte -1 (0xff) gives "ff".
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }
}
