package kr.co.pelsanex.farmingwholesale;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.ApiServer;

/**
 * Base of the app's tests: starts the stand-in API server once per test JVM and points the app at
 * it through the farmingwholesale.server property, which S reads when it is first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        serverUrl();
    }

    public static synchronized String serverUrl() {
        String url = System.getProperty("farmingwholesale.server");
        if (url == null) {
            url = ApiServer.start(0).baseUrl();
            System.setProperty("farmingwholesale.server", url);
        }
        return url;
    }

    /** Runs the main looper until the condition holds, for at most about 10 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
