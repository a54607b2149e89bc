/*
 * Sends a POST with a URL-encoded form body on a new thread for each call and reports the outcome
 * through GarmeVikRequestCallback. A network failure or any status other than 200 goes to onError
 * with the exception text. Otherwise the whole response body, decoded as UTF-8, goes to onSuccess.
 * Both callbacks run on the worker thread, so a callback must post to the main thread before it
 * touches views.
 */
package garmevik.jedigames.platform;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * POSTs a form body on a worker thread and calls back on that thread.
 */
public class GarmeVikHttpRequest {

    public static void doPost(Context context, final String url, final String body,
                              final GarmeVikRequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = post(url, body);
                } catch (IOException e) {
                    GarmeVikPlatformLogger.doLogger("post " + url + " failed: " + e);
                    callback.onError(e.toString());
                    return;
                }
                // A JSONException thrown while the callback parses the response is only printed;
                // onError is not called for it.
                try {
                    callback.onSuccess(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows 15 seconds for connecting and 15 for reading, so a stalled server ends in an
            // IOException that is routed to onError.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.close();
            int code = conn.getResponseCode();
            // Any non-200 status, including other 2xx codes, becomes an IOException so that it
            // reaches onError.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            is.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
