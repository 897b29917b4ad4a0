package cabservice.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.veldavel.meritcabsdriver.R;
import com.veldavel.meritcabsdriver.VeldavelApp;
import com.veldavel.meritcabsdriver.callback.LoginCallback;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.data.StatusUpdateRequest;
import com.veldavel.meritcabsdriver.services.RetrofitService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server stand-in answers the app's own RetrofitService: login right, wrong and deactivated, then work status. */
@RunWith(RobolectricTestRunner.class)
public class CabServerTest {

    private static final String PHONE = "9876543210";
    private CabServer server;
    private RetrofitService service;

    @Before
    public void setUp() throws Exception {
        server = CabServer.start();
        server.seedDriver(PHONE, "secret");
        service = Robolectric.setupService(RetrofitService.class);
        service.onBind(new Intent());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void loginChecksThePasswordAndTheAccount() throws Exception {
        DriverSession session = (DriverSession) login("secret");
        assertEquals(PHONE, session.getPhone());
        assertEquals(server.driver(PHONE).vehicleNumber, session.getVehicle().getNumber());
        assertNotNull(session.getToken());

        assertEquals("Invalid mobile number or password", login("wrong"));

        server.driver(PHONE).active = false;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_deactivated), login("secret"));
    }

    @Test
    public void workStatusIsStoredAndActiveStatusFollowsTheAccount() throws Exception {
        DriverSession session = (DriverSession) login("secret");
        VeldavelApp.appState.currentBooking = session;
        StatusUpdateRequest online = new StatusUpdateRequest(session.getToken(), session.getVehicle().getNumber(), true, "13.05", "80.25", "device-1");
        assertTrue(service.api.updateWorkStatus(online).execute().isSuccessful());
        assertTrue(server.driver(PHONE).online);
        assertEquals(13.05, server.driver(PHONE).lat, 1e-9);

        assertTrue(service.api.getActiveStatus().execute().body().get("status").getAsBoolean());
        server.driver(PHONE).active = false;
        assertFalse(service.api.getActiveStatus().execute().body().get("status").getAsBoolean());
    }

    /** The session, or the failure text the app's login hands its callback. */
    private Object login(String password) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        service.login(PHONE, password, new LoginCallback() {
            @Override
            public void onSuccess(DriverSession session) {
                result.set(session);
            }

            @Override
            public void onFailure(String message) {
                result.set(message);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
