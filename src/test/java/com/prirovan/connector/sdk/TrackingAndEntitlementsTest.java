package com.prirovan.connector.sdk;

import static com.prirovan.connector.sdk.ConnectorTests.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prirovan.connector.sdk.datamodel.Entitlement;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.model.entity.TrackEntity.Event;
import com.prirovan.connector.sdk.remoting.WebService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.C1Server;

/** Device registration, tracking events and their access status, entitlements. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingAndEntitlementsTest {

    private final C1Server server = C1Server.get();

    @Test
    public void registrationStoresATrackingIdAndIsSkippedOnceOneIsStored() {
        C1Connector connector = connector(settings());
        Result<C1ConnectorTrackingIdResponse> first = new Result<>();
        connector.registerDeviceForService(SERVICE_ID, first);
        String trackingId = first.ok().getTracking_id();
        assertEquals(trackingId, connector.getTrackingId());
        assertEquals(SERVICE_ID, server.device(trackingId).get("service_id"));

        int handedOut = server.trackingIdCount();
        Result<C1ConnectorTrackingIdResponse> second = new Result<>();
        connector.registerDeviceForService(SERVICE_ID, second);
        assertTrue("answered at once from the stored id", second.done);
        assertEquals(trackingId, second.data.getTracking_id());
        assertEquals(handedOut, server.trackingIdCount());
    }

    @Test
    public void trackingIsOpenOnlyForATrackingIdOrSessionUserWithAnEntitlement() {
        C1Connector connector = registered();
        assertEquals("closed", track(connector, null).getStatus());

        String login = newLogin();
        String userId = server.addUser(login, "geheim", "Lea", "Leser");
        String session = login(login, "geheim");
        assertEquals("closed", track(connector, session).getStatus());
        server.grantUserEntitlement(userId, "tplus-entitlement");
        assertEquals("open", track(connector, session).getStatus());
        assertEquals("closed", track(connector, null).getStatus());

        server.grantTrackingEntitlement(connector.getTrackingId(), "tplus-entitlement");
        assertEquals("open", track(connector, null).getStatus());
    }

    @Test
    public void entitlementsAreListedForTheUserAndForTheTrackingId() {
        C1Connector connector = registered();
        String login = newLogin();
        String userId = server.addUser(login, "geheim", "Lea", "Leser");
        server.grantUserEntitlement(userId, "tpluspremium-entitlement");
        server.grantTrackingEntitlement(connector.getTrackingId(), "tplus-entitlement");

        String session = login(login, "geheim");
        assertEquals(session, connector.getGlobalSessionToken());

        Result<C1ConnectorGetEntitlementsResponse> forUser = new Result<>();
        connector.getEntitlementsForUser(forUser);
        assertArrayEquals(new String[]{"tpluspremium-entitlement"}, ids(forUser.ok()));

        Result<C1ConnectorGetEntitlementsResponse> forTrackingId = new Result<>();
        connector.getEntitlementsForTrackingId(forTrackingId);
        assertArrayEquals(new String[]{"tplus-entitlement"}, ids(forTrackingId.ok()));
    }

    @Test
    public void aTrackingIdWithoutDeviceDataGetsItWithTheNextEvent() {
        C1Connector connector = connector(settings());
        Result<C1ConnectorTrackingIdResponse> anonymous = new Result<>();
        WebService.getInstance().generateTrackingId(anonymous);
        String trackingId = anonymous.ok().getTracking_id();
        assertNull(server.device(trackingId));

        // answered from the stored id; the service is remembered for the device data
        Result<C1ConnectorTrackingIdResponse> registration = new Result<>();
        connector.registerDeviceForService(SERVICE_ID, registration);
        assertEquals(trackingId, registration.ok().getTracking_id());

        assertEquals("created", track(connector, null).getStream_status());
        waitFor(() -> server.device(trackingId) != null);
        assertEquals(SERVICE_ID, server.device(trackingId).get("service_id"));
        assertEquals("active", track(connector, null).getStream_status());
    }

    /** A page view as the app's C1.getTrackingParams builds it. */
    static C1ConnectorFlushEventsResponse track(C1Connector connector, String sessionId) {
        List<Event> events = new ArrayList<>();
        events.add(Event.URL.initValue(""));
        events.add(Event.CONTENT_ID.initValue(""));
        if (sessionId != null) {
            events.add(Event.SESSION_ID.initValue(sessionId));
        }
        events.add(Event.SERVICE_ID.initValue(SERVICE_ID));
        events.add(Event.ACTION.initValue("pageview"));
        events.add(Event.CHANNEL.initValue("epaper-dailynews"));
        events.add(Event.DOC_TYPE.initValue("epaper-overview"));
        Result<C1ConnectorFlushEventsResponse> result = new Result<>();
        connector.trackEvent(SERVICE_ID, events.toArray(new Event[0]), result);
        return result.ok();
    }

    private static String[] ids(C1ConnectorGetEntitlementsResponse response) {
        List<String> ids = new ArrayList<>();
        for (Entitlement entitlement : response.getEntitlements()) {
            ids.add(entitlement.getEntitlement_id());
        }
        return ids.toArray(new String[0]);
    }
}
