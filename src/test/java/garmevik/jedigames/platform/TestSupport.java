package garmevik.jedigames.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Shared by the tests: the stub servers (one child JVM for the whole test JVM), waiting on the
 * main looper, and a fresh SDK state for each test.
 */
public final class TestSupport {

    /** Starts the stub servers once; later calls find them in the system properties. */
    public static synchronized void startStubs() throws Exception {
        Properties props = System.getProperties();
        if (props.get("stub.process") != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("stub.classpath"), "com.yoda.and.skyline.StubServer",
                System.getProperty("stub.keystore"), "changeit", GarmeVikSDKBean.appKey, System.getProperty("stub.data"))
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String first = r.readLine();
        if (!"READY".equals(first)) {
            p.destroyForcibly();
            throw new IllegalStateException("stub servers did not start: " + first);
        }
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                    System.out.println("[stub] " + line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        props.put("stub.lines", lines);
        props.put("stub.process", p);
    }

    /** A setting of the stub SDK server: can_switch, switch_pay_url, refuse_callback. */
    public static void stubSet(String name, String value) throws Exception {
        OutputStream os = ((Process) System.getProperties().get("stub.process")).getOutputStream();
        os.write(("set " + name + " " + value + "\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
        Thread.sleep(100);
    }

    /** The newest line that the stub servers printed with that start, waiting for one. */
    @SuppressWarnings("unchecked")
    public static String stubLine(String prefix) {
        List<String> lines = (List<String>) System.getProperties().get("stub.lines");
        String[] found = new String[1];
        waitFor("stub line " + prefix, () -> {
            synchronized (lines) {
                for (int i = lines.size() - 1; i >= 0; i--) {
                    if (lines.get(i).startsWith(prefix)) {
                        found[0] = lines.get(i);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK as a new process has it: no instance, not initialised, nobody logged in. */
    public static void resetSdk() throws Exception {
        Field instance = GarmeVikPlatform.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        GarmeVikPlatform.sActivity = null;
        GarmeVikPlatform.isInited = false;
        GarmeVikPlatform.isLogined = false;
        GarmeVikPlatform.isFirstLogin = true;
        GarmeVikLocalUser.sLocalUsers = new JSONArray();
        GarmeVikLocalUser.sLastLoginAccount = null;
        GarmeVikLocalUser.sLastLoginPwd = null;
        GarmeVikLocalUser.sAutoLogin = false;
        IabHelper.reset();
    }

    /** A game activity with the SDK initialised on it. */
    public static Activity initSdk() throws Exception {
        resetSdk();
        startStubs();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GarmeVikPlatform.getInstance().init(host, GarmeVikSDKBean.gameID, GarmeVikSDKBean.appKey);
        return host;
    }

    /** Creates the activity that 'from' started last, which must be of that class. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
