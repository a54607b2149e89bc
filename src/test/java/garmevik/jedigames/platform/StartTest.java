/*
 * Checks that the application's onCreate fills GarmeVikSDKBean from the manifest meta-data and
 * picks the language tag from the default locale. It also checks that GarmeVikPlatformHelper reads
 * the device id, channel, platform and any meta-data key, and what each of them falls back to when
 * the meta-data is gone. noMetaData changes the package info that Robolectric's package manager
 * holds, so every read after it in the same test sees no meta-data.
 */
package garmevik.jedigames.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.LocaleList;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationFillsTheBeanWithTheLanguageRule() {
        // These values are already set before the test calls onCreate, because Robolectric created
        // the application and ran its onCreate before the test method started.
        assertEquals("skyline-dev-appkey", GarmeVikSDKBean.appKey);
        assertEquals("skyline", GarmeVikSDKBean.gameID);
        assertEquals("skyline-google", GarmeVikSDKBean.packageId);
        assertNotNull(GarmeVikSDKBean.device_os);
        GarmeVikApplication app = (GarmeVikApplication) RuntimeEnvironment.getApplication();
        // Each row holds a language, a country and the tag the test expects. For example, "zh"
        // with an empty country gives "en", not "zh-cn", so a bare Chinese locale falls back to
        // the default tag.
        String[][] cases = {{"zh", "TW", "zh-ft"}, {"zh", "HK", "zh-ft"}, {"zh", "CN", "zh-cn"}, {"zh", "", "en"}, {"en", "US", "en"}};
        for (String[] c : cases) {
            LocaleList.setDefault(new LocaleList(new Locale(c[0], c[1])));
            // onCreate is called again by hand after each locale change, so that the bean is
            // refilled from the new default locale.
            app.onCreate();
            assertEquals(c[0] + "-" + c[1], c[2], GarmeVikSDKBean.language);
        }

        // a manifest without meta-data: every key reads as missing
        noMetaData();
        app.onCreate();
        // The test expects the four-letter string "null" here, not a null reference.
        assertEquals("null", GarmeVikSDKBean.appKey);
    }

    private static void noMetaData() {
        Context app = RuntimeEnvironment.getApplication();
        // Sets metaData to null on the package info that Robolectric's package manager shadow
        // holds. It stays cleared for the rest of the calling test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
    }

    @Test
    public void platformHelperReadsTheDeviceIdAndTheMetaData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper reaches its context through the static sActivity, so that field must be set
        // before getDeviceId is called.
        GarmeVikPlatform.sActivity = activity;
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("imei-1");
        String id = GarmeVikPlatformHelper.getDeviceId();
        assertNotNull(id);
        // The same IMEI gives the same id twice, and a new IMEI gives a different id, so the id is
        // worked out again on every call.
        assertEquals(id, GarmeVikPlatformHelper.getDeviceId());
        shadowOf(tm).setDeviceId("imei-2");
        assertNotEquals(id, GarmeVikPlatformHelper.getDeviceId());
        shadowOf(tm).setReadPhoneStatePermission(false);
        // Once the shadow reports that the phone-state permission is missing, the helper returns
        // null rather than throwing.
        assertNull(GarmeVikPlatformHelper.getDeviceId());

        assertEquals("googleplay", GarmeVikPlatformHelper.getChannel(activity));
        assertEquals("skyline", GarmeVikPlatformHelper.getPlatform(activity));
        assertEquals("skyline-google", GarmeVikPlatformHelper.getMetaData(activity, "GARMEVIK_PACKAGE_ID"));
        assertEquals("default", GarmeVikPlatformHelper.getMetaData(activity, "NO_SUCH_KEY"));

        noMetaData();
        assertEquals("default", GarmeVikPlatformHelper.getChannel(activity));
        // With no meta-data, the channel falls back to "default" while the platform falls back to
        // "luobo", so each reader has its own default.
        assertEquals("luobo", GarmeVikPlatformHelper.getPlatform(activity));
        assertEquals("default", GarmeVikPlatformHelper.getMetaData(activity, "GARMEVIK_PACKAGE_ID"));
        // The login activity must still build and go through setup with no meta-data present; the
        // test passes only if this throws nothing.
        Robolectric.buildActivity(GarmeVikActivityLogin.class).setup();
    }
}
