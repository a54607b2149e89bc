/*
 * Covers the rules under every SDK request without any screens: the MD5 sign over sorted fields,
 * the URL-encoded form bodies built by GarmeVikHttpParams, Base64, and how network errors come
 * back through TestSupport.post. parse turns a body back into a map so the sign can be recomputed.
 * The init test reads the private iap_is_ok flag by reflection and watches the activation
 * preference to check that first_up is sent once.
 */
package garmevik.jedigames.platform;

import static garmevik.jedigames.platform.TestSupport.initSdk;
import static garmevik.jedigames.platform.TestSupport.post;
import static garmevik.jedigames.platform.TestSupport.stubCount;
import static garmevik.jedigames.platform.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under every SDK request: the sign, the form body, errors; and init: the permission
 * request, the billing setup, the one-time activation.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    /**
     * Splits on & and then on the first =, so an = inside a value survives, and URL-decodes both
     * sides. A pair with no = throws ArrayIndexOutOfBoundsException, and an empty body gives the
     * same error.
     */
    private static Map<String, String> parse(String body) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    @Test
    public void signIsTheSortedFieldsWithTheAppKey() throws Exception {
        // The same fields, put in another order and with 2 as an Integer rather than a String,
        // give the same sign. So the sign sorts keys and uses each value's text.
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("b", 2);
        a.put("a", "x y&z");
        Map<String, Object> b = new HashMap<>();
        b.put("a", "x y&z");
        b.put("b", "2");
        assertEquals(GarmeVikMD5.md5(a, "key"), GarmeVikMD5.md5(b, "key"));
        assertEquals("f4f31b23169a696c3ec37200d0f13a9d", GarmeVikMD5.md5(a, "key")); // md5("a=x y&z&b=2key")
        assertNotEquals(GarmeVikMD5.md5(a, "key"), GarmeVikMD5.md5(a, "other"));

        // userLogin URL-encodes its values, so a space and an & come back intact through parse.
        Map<String, String> body = parse(GarmeVikHttpParams.userLogin("a b", "p&w"));
        assertEquals("a b", body.get("account"));
        assertEquals("p&w", body.get("password"));
        // The sign is removed, then recomputed over the remaining fields with the app key, and
        // must match.
        String sign = body.remove("sign");
        assertEquals(GarmeVikMD5.md5(body, GarmeVikSDKBean.appKey), sign);
        // a second builder's body carries only its own fields
        assertTrue(!parse(GarmeVikHttpParams.firstUp()).containsKey("account"));
        assertEquals("aGk=", GarmeVikHttpParams.getBase64("hi"));
        // A null input gives an empty string rather than an exception.
        assertEquals("", GarmeVikHttpParams.getBase64(null));
    }

    @Test
    public void networkErrorsGoToOnError() throws Exception {
        initSdk();
        // post reports a failure as "error" followed by the exception: a 404 becomes an
        // IOException reading HTTP 404, and port 1 fails with a ConnectException.
        assertEquals("error java.io.IOException: HTTP 404", post("https://sdk-server.example/api/user/unknown", GarmeVikHttpParams.firstUp()));
        assertTrue(post("https://sdk-server.example:1/api/user/login", GarmeVikHttpParams.firstUp()).startsWith("error java.net.ConnectException"));
    }

    @Test
    public void initAsksForPermissionsSetsUpBillingAndActivatesOnce() throws Exception {
        // The stubs are started before the baseline count is read.
        TestSupport.startStubs();
        int before = stubCount("API /api/user/first_up");
        Activity host = initSdk();
        Field iapIsOk = GarmeVikPlatform.class.getDeclaredField("iap_is_ok");
        iapIsOk.setAccessible(true);
        waitFor("billing setup", () -> {
            try {
                return iapIsOk.getBoolean(GarmeVikPlatform.getInstance());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The permission request is started for a result and includes READ_PHONE_STATE but not
        // SYSTEM_ALERT_WINDOW.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        List<String> asked = Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertTrue(asked.contains(Manifest.permission.READ_PHONE_STATE));
        assertFalse(asked.contains(Manifest.permission.SYSTEM_ALERT_WINDOW));

        SharedPreferences prefs = host.getSharedPreferences("GarmeVik_SDK_ACTIVATION", Context.MODE_PRIVATE);
        // Activation is complete once the preference reads "1", at which point exactly one
        // first_up request has been logged.
        waitFor("activation", () -> "1".equals(prefs.getString("is_activation", null)));
        assertEquals(before + 1, stubCount("API /api/user/first_up"));

        // A second init must not send first_up again. The sleep gives a late request time to show
        // up in the count.
        initSdk();
        TestSupport.registerOnServer(TestSupport.newAccount("act"), "pw", "");
        Thread.sleep(300);
        assertEquals(before + 1, stubCount("API /api/user/first_up"));
    }
}
