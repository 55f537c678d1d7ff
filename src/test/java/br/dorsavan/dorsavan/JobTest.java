package br.dorsavan.dorsavan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stand.ApiStandIn;
import stand.PusherStandIn;

/** Base of the job tests: the API and Pusher stand-ins run in-process on free ports and the app points at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected ApiStandIn api;
    protected PusherStandIn pusher;

    @Before
    public void startStandIns() throws Exception {
        pusher = PusherStandIn.start(0);
        api = ApiStandIn.start(0, pusher);
        System.setProperty("api.url", "http://127.0.0.1:" + api.port() + "/api/v1/");
        System.setProperty("pusher.host", "127.0.0.1");
        System.setProperty("pusher.port", String.valueOf(pusher.port()));
    }

    @After
    public void stopStandIns() throws Exception {
        api.stop();
        pusher.stop();
        System.clearProperty("api.url");
        System.clearProperty("pusher.host");
        System.clearProperty("pusher.port");
    }

    /** Runs the main looper until the condition holds (answers from the stand-ins arrive on it); false after 10 s. */
    protected static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }
}
