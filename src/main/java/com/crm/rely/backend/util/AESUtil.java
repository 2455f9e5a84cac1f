/*
 * decrypt checks its inputs, builds the AES key through keySpec, decodes the Base64 input and
 * decrypts it, then returns the plaintext as UTF-8. Every input, decoding or cipher failure ends
 * as ServiceException with code system_error.
 */
package com.crm.rely.backend.util;

import com.crm.rely.backend.exception.ServiceException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding on Base64 text. A key of 16, 24 or 32 UTF-8 bytes is used as it is; any
 * other key is first hashed with SHA-256.
 */
public final class AESUtil {

    private AESUtil() {
    }

    public static String decrypt(String content, String key) throws ServiceException {
        // A null or empty content or key is rejected before any cipher work is done.
        if (content == null || content.isEmpty() || key == null || key.isEmpty()) {
            throw ServiceException.exception("system_error");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped input still decodes; trim removes surrounding blanks.
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(content.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw ServiceException.exception("system_error");
        }
    }

    private static SecretKeySpec keySpec(String key) throws GeneralSecurityException {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        // The length is counted in UTF-8 bytes, not chars. For example, a 16-character key
        // containing one two-byte character is 17 bytes long, so it is hashed to 32 bytes and
        // gives AES-256.
        if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
            bytes = MessageDigest.getInstance("SHA-256").digest(bytes);
        }
        return new SecretKeySpec(bytes, "AES");
    }
}
