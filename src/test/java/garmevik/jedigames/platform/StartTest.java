package garmevik.jedigames.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.LocaleList;
import android.view.View;

import java.util.Locale;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationFillsTheBeanWithTheLanguageRule() {
        assertEquals("skyline-dev-appkey", GarmeVikSDKBean.appKey);
        assertEquals("skyline", GarmeVikSDKBean.gameID);
        assertEquals("skyline-google", GarmeVikSDKBean.packageId);
        assertNotNull(GarmeVikSDKBean.device_os);
        GarmeVikApplication app = (GarmeVikApplication) RuntimeEnvironment.getApplication();
        String[][] cases = {{"zh", "TW", "zh-ft"}, {"zh", "HK", "zh-ft"}, {"zh", "CN", "zh-cn"}, {"zh", "", "en"}, {"en", "US", "en"}};
        for (String[] c : cases) {
            LocaleList.setDefault(new LocaleList(new Locale(c[0], c[1])));
            app.onCreate();
            assertEquals(c[0] + "-" + c[1], c[2], GarmeVikSDKBean.language);
        }
    }

    @Test
    public void appActivityStartsAndInitsTheSdk() throws Exception {
        TestSupport.resetSdk();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, GarmeVikPlatform.sActivity);
        assertTrue(GarmeVikPlatform.isInited);
        assertEquals(View.INVISIBLE, activity.m_btnNewInfo.getVisibility());
        assertNotNull(activity.m_downloadThread);
    }

    @Test
    public void doLoginOpensTheLoginScreenWithItsViewsBound() throws Exception {
        Activity host = TestSupport.initSdk();
        GarmeVikPlatform.getInstance().doLogin(null);
        GarmeVikActivityLogin login = TestSupport.next(host, GarmeVikActivityLogin.class);
        for (String id : new String[]{"btnQuickLogin", "btnClose", "btnQuickRegister", "btnLogin", "textViewForgetPwd",
                "btnListAccount", "jd_editTextAccount", "jd_editTextPwd", "imageView3", "im_fb_login", "im_gg_login"}) {
            View view = GarmeVikResourcesManager.getViewTypeId(login, id);
            assertNotNull(id, view);
        }
        assertTrue(GarmeVikResourcesManager.getViewTypeId(login, "btnLogin").hasOnClickListeners());
    }
}
