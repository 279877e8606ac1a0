package ua.com.galraria.gpstrackeronline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.TrackerBackend;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.my_api;

/**
 * The backend stand-in for the tests: started once on a free port of 127.0.0.1, with the settings
 * gpstracker.domain and gpstracker.geocoder pointed at it before the app reads GlobalVar.
 */
public final class Backend {
    public static final TrackerBackend server = new TrackerBackend(GlobalVar.key_api);

    static {
        server.start(0);
        System.setProperty("gpstracker.domain", server.url());
        System.setProperty("gpstracker.geocoder", server.url());
    }

    private static boolean down;

    private Backend() {
    }

    /**
     * Stops the stand-in, as a server out of reach: the app's requests then fail at the network
     * level until the next fresh().
     */
    public static void unreachable() {
        server.stop();
        down = true;
    }

    /**
     * Starts the stand-in if it is not running and gives it back with its seeded state. The app's
     * request queue outlives a test: replies still due to an earlier test's screens are dropped.
     */
    public static TrackerBackend fresh() {
        RequestQueue queue = (RequestQueue) field(my_api.class, null, "queue");
        if (queue != null) {
            queue.cancelAll(request -> true);
        }
        if (down) {
            server.start(server.port());
            down = false;
        }
        server.reset();
        return server;
    }

    /** Whether each request that the app has sent has had its reply handled. */
    public static boolean answered() {
        Set<?> current = (Set<?>) field(RequestQueue.class, field(my_api.class, null, "queue"), "mCurrentRequests");
        synchronized (current) {
            return current.isEmpty();
        }
    }

    /**
     * Has the app's requests in this test go out one at a time, in the order it makes them, as over
     * one slow connection: the replies come in that order too.
     */
    public static void oneConnection() {
        new my_api().init(RuntimeEnvironment.getApplication());
        NetworkDispatcher[] dispatchers = (NetworkDispatcher[]) field(RequestQueue.class, field(my_api.class, null, "queue"), "mDispatchers");
        for (int i = 1; i < dispatchers.length; i++) {
            dispatchers[i].quit();
        }
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, where the app's replies arrive, until the condition holds (10 s at most).
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
