package com.crm.rely.backend.util;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Serial numbers and generated account passwords.
 */
public final class GetRandom {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnpqrstuvwxyz";
    private static final String DIGITS = "23456789";
    private static final int PASSWORD_LENGTH = 10;

    private GetRandom() {
    }

    /**
     * yyyyMMddHHmmssSSS followed by six random digits, e.g. 20240131093015123042517.
     */
    public static String getOrderNo() {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return time + String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
    }

    public static String getOrderNo(String prefix) {
        return (prefix == null ? "" : prefix) + getOrderNo();
    }

    /**
     * Ten characters with at least one upper-case letter, one lower-case letter and one digit,
     * without look-alike characters, as MT4 and MT5 accept.
     */
    public static String getRandomPasswordString() {
        String all = UPPER + LOWER + DIGITS;
        char[] chars = new char[PASSWORD_LENGTH];
        chars[0] = pick(UPPER);
        chars[1] = pick(LOWER);
        chars[2] = pick(DIGITS);
        for (int i = 3; i < chars.length; i++) {
            chars[i] = pick(all);
        }
        for (int i = chars.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            char c = chars[i];
            chars[i] = chars[j];
            chars[j] = c;
        }
        return new String(chars);
    }

    private static char pick(String source) {
        return source.charAt(RANDOM.nextInt(source.length()));
    }
}
