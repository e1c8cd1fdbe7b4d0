package com.prirovan.connector.sdk.web;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes for the network-security header: a request is signed with the client secret as
 * hex(HMAC-SHA256(secret, METHOD + "\n" + path?query + "\n" + timestamp + "\n" + md5hex(body))).
 */
public final class NetworkSecurity {

    private NetworkSecurity() {
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String generateMD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String generateSignature(String secret, String method, String pathAndQuery, long timestamp, String bodyMd5) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String content = method + "\n" + pathAndQuery + "\n" + timestamp + "\n" + bodyMd5;
            return hex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
