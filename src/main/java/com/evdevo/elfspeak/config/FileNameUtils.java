package com.evdevo.elfspeak.config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileNameUtils {

    /**
     * A file name derived from the text: the MD5 of its UTF-8 bytes in hex, so any text gives a
     * short name the file system accepts, and the same text gives the same name.
     */
    public static String toFileName(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
