/*
 * Turns request parameters into a signature that the server side can recompute. The TreeMap copy
 * fixes the key order whatever map type the caller passes, and values are not URL-encoded here.
 */
package garmevik.jedigames.platform;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The request sign: MD5 of "k1=v1&k2=v2..." with the keys in ascending order, followed by the
 * app key, as 32 lower-case hex digits.
 */
public class GarmeVikMD5 {

    public static String md5(Map<String, ?> params, String appKey) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // String.valueOf turns a null value into "null". Example: {b=2, a=1} with app key K
            // hashes the text "a=1&b=2K".
            sb.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue()));
        }
        sb.append(appKey);
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, because BigInteger drops leading zero bytes and a
            // small hash would otherwise give fewer than 32 digits.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
