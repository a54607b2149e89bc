/*
 * Encodes a parameter map as an application/x-www-form-urlencoded body, the content type
 * GarmeVikHttpRequest declares, in the map's own iteration order.
 */
package garmevik.jedigames.platform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The form body "k1=v1&k2=v2...", each key and value URL-encoded.
 */
public class GarmeVikMap2String {

    public static String mapToString(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run; if it did, the
            // body built so far would be returned.
            e.printStackTrace();
        }
        return sb.toString();
    }
}
