/*
 * Starts one StubServer child JVM for the whole test JVM and keeps the process and its output list
 * in the system properties, so every test class finds the same instance. A daemon thread copies
 * the child's output into a synchronized list, which stubLine and stubCount search. waitFor is the
 * shared way to wait: it idles Robolectric's main looper between polls, so callbacks posted there
 * get to run. resetSdk and initSdk return the static state of GarmeVikPlatform and
 * GarmeVikLocalUser to a first launch. login chains registerOnServer, doLogin, next, type and
 * click to reach a logged-in user.
 */
package garmevik.jedigames.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;

import static org.junit.Assert.assertEquals;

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

import android.widget.EditText;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: the stub servers (one child JVM for the whole test JVM), waiting on the
 * main looper, and a fresh SDK state for each test.
 */
public final class TestSupport {

    /** Starts the stub servers once; later calls find them in the system properties. */
    public static synchronized void startStubs() throws Exception {
        Properties props = System.getProperties();
        // The running process is stored in the system properties rather than in a static field, so
        // any later call in the same JVM returns here without starting a second server.
        if (props.get("stub.process") != null) {
            return;
        }
        // The child runs on the same Java runtime as the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The classpath, keystore and data directory come from the stub.* system properties, which
        // the build has to set. stderr is merged into stdout so that one reader sees all output.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("stub.classpath"), "com.yoda.and.skyline.StubServer",
                System.getProperty("stub.keystore"), "changeit", GarmeVikSDKBean.appKey, System.getProperty("stub.data"))
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // The first line is a handshake. Any other line, including null when the child exits
        // early, kills the child and fails the test.
        String first = r.readLine();
        if (!"READY".equals(first)) {
            p.destroyForcibly();
            throw new IllegalStateException("stub servers did not start: " + first);
        }
        // The list is synchronized because the reader thread appends to it while test threads scan
        // it under the same lock.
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
        // As a daemon, the reader thread does not keep the JVM alive. Nothing here ever destroys
        // the child process.
        reader.setDaemon(true);
        reader.start();
        props.put("stub.lines", lines);
        props.put("stub.process", p);
    }

    /** A setting of the stub SDK server: can_switch, switch_pay_url, refuse_callback. */
    public static void stubSet(String name, String value) throws Exception {
        // Counting the echoes before sending lets the wait spot the new one even if the same
        // setting was applied before. For example, if two "SET can_switch 1" lines are already
        // present, it waits for a third.
        int applied = stubCount("SET " + name + " " + value);
        OutputStream os = ((Process) System.getProperties().get("stub.process")).getOutputStream();
        // The command goes in lower case over the child's stdin. The wait below expects the server
        // to echo it in upper case on its output.
        os.write(("set " + name + " " + value + "\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
        waitFor("stub setting " + name, () -> stubCount("SET " + name + " " + value) > applied);
    }

    /** The newest line that the stub servers printed with that start, waiting for one. */
    @SuppressWarnings("unchecked")
    public static String stubLine(String prefix) {
        List<String> lines = (List<String>) System.getProperties().get("stub.lines");
        // A one-element array holds the result, because the lambda may only capture effectively
        // final locals.
        String[] found = new String[1];
        waitFor("stub line " + prefix, () -> {
            // The lock is needed because iterating a synchronizedList by index is not atomic.
            synchronized (lines) {
                // The search runs from the end, so the newest matching line wins.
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

    /** How many lines the stub servers printed with that start. */
    @SuppressWarnings("unchecked")
    public static int stubCount(String prefix) {
        List<String> lines = (List<String>) System.getProperties().get("stub.lines");
        synchronized (lines) {
            return (int) lines.stream().filter(l -> l.startsWith(prefix)).count();
        }
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Tasks that other threads post to the main looper run only when the looper is idled,
            // so this call lets pending callbacks run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                break;
            }
            // The condition is checked before the deadline, so a success that arrives at the last
            // moment still counts.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs any work posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK as a new process has it: no instance, not initialised, nobody logged in. */
    public static void resetSdk() throws Exception {
        // sInstance is private, so reflection clears it, and the next getInstance then builds a
        // new instance.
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
        // The reset comes before init, so the init call below runs on a fresh instance with no
        // user logged in.
        resetSdk();
        startStubs();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GarmeVikPlatform.getInstance().init(host, GarmeVikSDKBean.gameID, GarmeVikSDKBean.appKey);
        return host;
    }

    public static void type(Activity activity, String id, String text) {
        ((EditText) GarmeVikResourcesManager.getViewTypeId(activity, id)).setText(text);
    }

    public static void click(Activity activity, String id) {
        GarmeVikResourcesManager.getViewTypeId(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Registers the account on the stub SDK server through the SDK's own request. */
    public static void registerOnServer(String account, String pwd, String email) throws Exception {
        startStubs();
        // The answer must be "ok " followed by JSON that starts with code 0. Anything else,
        // including an "error " answer, fails with the whole text.
        String answer = post(GarmeVikPlatformConst.URL_REGISER_ACCOUNT, GarmeVikHttpParams.registerAccount(account, pwd, email));
        if (!answer.startsWith("ok {\"code\":0")) {
            throw new AssertionError(answer);
        }
    }

    /** Posts through GarmeVikHttpRequest and waits: "ok " and the answer, or "error " and the error. */
    public static String post(String url, String body) {
        String[] answer = new String[1];
        GarmeVikHttpRequest.doPost(null, url, body, new GarmeVikRequestCallback() {
            public void onSuccess(String response) {
                answer[0] = "ok " + response;
            }

            public void onError(String error) {
                answer[0] = "error " + error;
            }
        });
        // The url only labels the timeout message; the wait ends as soon as either callback has
        // written its answer.
        waitFor(url, () -> answer[0] != null);
        return answer[0];
    }

    /** A unique account name for this JVM's stub server. */
    public static String newAccount(String prefix) {
        // nanoTime modulo 100000000 adds up to eight digits, for example "user12345678". Two names
        // collide only if their nanoTime values differ by a multiple of that number.
        return prefix + System.nanoTime() % 100000000;
    }

    /** Records the game's login callback. */
    public static class LoginResult implements GarmeVikCallback {
        /**
         * The fields are volatile because the callback may write them on another thread while
         * waitFor polls them on the test thread.
         */
        public volatile String userId;
        public volatile String token;

        public void callback(int code, String s1, String s2, String s3, String s4, String s5, String s6) {
            userId = s1;
            token = s2;
        }

        public void await() {
            // Only userId ends the wait; token is assumed to be set by the same callback.
            waitFor("login callback", () -> userId != null);
        }
    }

    /** Opens the login screen through doLogin and logs in there with a new account that has an email. */
    public static LoginResult login(Activity host) throws Exception {
        String acc = newAccount("user");
        // The email is derived from the account name, so each new account also gets its own
        // address.
        registerOnServer(acc, "pw", acc + "@mail.test");
        LoginResult result = new LoginResult();
        GarmeVikPlatform.getInstance().doLogin(result);
        // doLogin starts the login activity from host, and next picks it up and creates it.
        GarmeVikActivityLogin login = next(host, GarmeVikActivityLogin.class);
        type(login, "jd_editTextAccount", acc);
        type(login, "jd_editTextPwd", "pw");
        click(login, "btnLogin");
        result.await();
        return result;
    }

    /** Waits for the next activity that 'from' starts, which must be of that class, and creates it. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent intent;
            // Drains every intent started so far. Intents without a component are dropped, and the
            // wait goes on.
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                // the permission request of init goes to the system's permission screen
                if (intent.getComponent() != null) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // If some other activity with a component starts first, the test fails here rather than
        // waiting for the expected one.
        assertEquals(type.getName(), found[0].getComponent().getClassName());
        // The activity is created from the found intent, so its extras reach onCreate, and setup
        // takes it through create, start and resume.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }
}
