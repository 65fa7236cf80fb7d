/*
 * Robolectric tests of the client-telemetry path. TelemetryClient.log hands a TelemetryData to a
 * service. TelemetryServiceClient names that service and its request extras, and its
 * createServiceInterface turns a binder into a service interface. The log test idles the main
 * looper before checking the Task, then finds the running ClientTelemetryService by the client's
 * start-service action and reads what it received.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Binder;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ApiExceptionMapper;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryOptions;
import com.google.android.gms.common.internal.service.ClientTelemetryService;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    /**
     * The interface descriptor the service reports; the local object must be attached under this
     * same string for createServiceInterface to return it.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every client here runs on the main looper with the same settings; only the API name in
     * TelemetryOptions changes, and null gives no name.
     */
    private TelemetryServiceClient client(String apiName) {
        return new TelemetryServiceClient(context, Looper.getMainLooper(), new ClientSettings("p"),
                new TelemetryOptions(apiName), null, null);
    }

    @Test
    public void logReachesTheService() {
        TelemetryClient telemetry = new TelemetryClient(context, TelemetryClient.API,
                new TelemetryOptions("ClientTelemetry.API"), new ApiExceptionMapper());
        Task task = telemetry.log(new TelemetryData(7, Arrays.asList("Api.read", "Api.write")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isComplete());
        assertNull(task.getException());
        ClientTelemetryService service = ClientTelemetryService.running(client(null).getStartServiceAction());
        assertEquals(DESCRIPTOR, service.getInterfaceDescriptor());
        // Exactly one delivery, carrying the version and method names unchanged.
        assertEquals(1, service.received.size());
        TelemetryData got = service.received.get(0);
        assertEquals(7, got.telemetryConfigVersion);
        assertEquals(Arrays.asList("Api.read", "Api.write"), got.methodInvocations);
    }

    @Test
    public void extrasCarryTheApiName() {
        assertEquals("ClientTelemetry.API",
                client("ClientTelemetry.API").getGetServiceRequestExtraArgs().getString("api"));
        // With no API name the extras are empty, with no "api" key at all.
        assertTrue(client(null).getGetServiceRequestExtraArgs().isEmpty());
    }

    @Test
    public void serviceInterface() {
        TelemetryServiceClient client = client(null);
        // A null binder gives null rather than a proxy.
        assertNull(client.createServiceInterface(null));
        Binder binder = new Binder();
        TelemetryServiceProxy local = new TelemetryServiceProxy(binder, DESCRIPTOR, 0);
        binder.attachInterface(local, DESCRIPTOR);
        // The object attached to the binder under DESCRIPTOR comes back itself, not wrapped in a
        // new proxy.
        assertSame(local, client.createServiceInterface(binder));
    }
}
