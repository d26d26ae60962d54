/*
 * Exercises AdvertisingIdClient.getAdInfo under Robolectric by installing fake packages and
 * binding the advertising-id service intent to a stub AdIdService, whose replies and recorded
 * transaction codes the tests inspect. Each call runs on a worker thread while the test thread
 * keeps idling the main looper, so any work the call posts there can run while the worker waits.
 * The tests cover reading the id and flag, refusing the main thread, giving null without the store
 * package or when the service throws, and unbinding afterwards.
 */
package app.ads;

import static app.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdIdService;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientTest {

    private Application app;

    @Before
    public void setUp() {
        // Every test starts with the services package installed; the store package is added only
        // where a result is expected.
        app = RuntimeEnvironment.getApplication();
        install("com.google.android.gms");
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        // Registering through the shadow package manager is what makes the package visible to
        // lookups made by the code under test.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The host binds the advertising-id intent to the service. */
    private AdIdService bind(AdIdService service) {
        // Robolectric hands back the stub only for a bind intent equal to this one, so the action
        // and package must match what the client binds with.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdIdService"), service);
        return service;
    }

    /** Calls getAdInfo on a worker thread while this thread runs the main looper, as an app's would. */
    private AdvertisingIdClient.AdInfo getAdInfo() throws Exception {
        Future<AdvertisingIdClient.AdInfo> result = Executors.newSingleThreadExecutor().submit(
                new Callable<AdvertisingIdClient.AdInfo>() {
                    @Override
                    public AdvertisingIdClient.AdInfo call() {
                        return AdvertisingIdClient.getAdInfo(app);
                    }
                });
        // Polling with short sleeps instead of a blocking get lets this thread keep running queued
        // main-looper tasks; a plain get could wait forever if the call needs the main thread.
        while (!result.isDone()) {
            idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    @Test
    public void readsTheIdAndTheLimitFlagFromTheService() throws Exception {
        install("com.android.vending");
        AdIdService service = bind(new AdIdService("6f1c0e52-0000-4000-8000-00000000beef", true));
        AdvertisingIdClient.AdInfo info = getAdInfo();
        assertEquals("6f1c0e52-0000-4000-8000-00000000beef", info.getAdId());
        assertTrue(info.isLimitAdTrackingEnabled());
        // The stub records each transaction code: exactly two calls are made, code 1 then code 2.
        assertEquals(Arrays.asList(1, 2), service.transactions);
        // One unbound connection shows the client releases its binding after reading.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // Binding a new stub with other values shows each call binds afresh instead of reusing the
        // first result.
        bind(new AdIdService("0b7e8e1c-1111-4000-8000-000000000001", false));
        info = getAdInfo();
        assertEquals("0b7e8e1c-1111-4000-8000-000000000001", info.getAdId());
        assertFalse(info.isLimitAdTrackingEnabled());
    }

    @Test
    public void failsOnTheMainThreadAndGivesNullWithoutPlayStoreOrOnAServiceError() throws Exception {
        // The test thread is the main thread here, so the direct call must throw
        // IllegalStateException.
        bind(new AdIdService("id", false));
        try {
            AdvertisingIdClient.getAdInfo(app);
            throw new AssertionError("main thread accepted");
        } catch (IllegalStateException expected) {
        }
        // Without the store package the call gives null and leaves no connection bound.
        assertNull(getAdInfo());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        install("com.android.vending");
        AdIdService failing = bind(new AdIdService("id", false));
        // The failing stub throws on its first transaction, so only code 1 is recorded, the result
        // is null, and the connection is still unbound.
        failing.failure = new SecurityException("not allowed");
        assertNull(getAdInfo());
        assertEquals(Arrays.asList(1), failing.transactions);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
