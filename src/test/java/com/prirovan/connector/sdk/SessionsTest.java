package com.prirovan.connector.sdk;

import static com.prirovan.connector.sdk.ConnectorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.prirovan.connector.sdk.datamodel.Session;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetLoginTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRegisterUserResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.C1ConnectorSessionMode;
import com.prirovan.connector.sdk.remoting.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.C1Server;

/** Request signing, name and password sessions and tickets, registration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionsTest {

    private final C1Server server = C1Server.get();

    @Test
    public void passwordLoginTicketsServiceSessionValidationAndLogout() throws Exception {
        C1Connector connector = registered();
        String trackingId = connector.getTrackingId();
        UserModel user = connector.getUserModel();
        WebService webService = WebService.getInstance();
        String login = newLogin();
        String userId = server.addUser(login, "richtig", "Max", "Muster");

        Result<C1ConnectorSessionResponse> wrong = new Result<>();
        webService.createGlobalSession(login, "falsch", CLIENT_KEY, "dailynews-test", "app", null, false, wrong);
        assertEquals(401, wrong.httpError());
        assertNull(connector.getGlobalSessionToken());

        String globalSession = login(login, "richtig");
        assertEquals(globalSession, connector.getGlobalSessionToken());

        Result<C1ConnectorGetLoginTicketResponse> loginTicket = new Result<>();
        webService.createLoginTicket(loginTicket);
        assertEquals(loginTicket.ok().getLogin_ticket(), user.getLoginTicket());

        Result<C1ConnectorGetServiceTicketResponse> ticket = new Result<>();
        connector.createServiceTicket(SERVICE_ID, ticket);
        assertEquals(ticket.ok().getService_ticket(), user.getServiceTicket());

        Result<C1ConnectorSessionResponse> serviceSession = new Result<>();
        connector.createServiceSession(SERVICE_ID, serviceSession);
        String serviceSessionId = serviceSession.ok().getSession().getId();
        assertEquals(serviceSessionId, user.getSessionServiceId());
        assertEquals(userId, connector.getUserId());
        assertNull("the ticket is used up", user.getServiceTicket());

        Result<C1ConnectorSessionResponse> valid = new Result<>();
        connector.validateServiceSession(SERVICE_ID, valid);
        Session session = valid.ok().getSession();
        assertEquals(login, session.getUser().getLogin());
        assertEquals("Max", session.getMasterdata().getFirst_name());
        Result<C1ConnectorSessionResponse> otherService = new Result<>();
        connector.validateServiceSession("andere", otherService);
        assertEquals(401, otherService.httpError());

        Result<Void> logout = new Result<>();
        connector.terminateGlobalSession(logout);
        logout.ok();
        assertNull(connector.getGlobalSessionToken());
        assertNull(connector.getUserId());
        assertNull(user.getSessionServiceId());
        assertEquals(trackingId, connector.getTrackingId());
        Result<C1ConnectorSessionResponse> ended = new Result<>();
        webService.validateServiceSession(serviceSessionId, SERVICE_ID, ended);
        assertEquals("the service session ended with the global one", 401, ended.httpError());
        assertThrows(PreferencesException.class, () -> connector.terminateGlobalSession(new Result<>()));
    }

    @Test
    public void ticketsNeedTheirSessionAndAnUnknownSessionIsToleratedOnLogout() throws Exception {
        C1Connector connector = registered();
        assertThrows(PreferencesException.class, () -> connector.createServiceTicket(SERVICE_ID, new Result<>()));
        assertThrows(PreferencesException.class, () -> connector.createServiceSession(SERVICE_ID, new Result<>()));

        String login = newLogin();
        server.addUser(login, "geheim", "A", "B");
        String session = login(login, "geheim");
        Result<Void> unknown = new Result<>();
        WebService.getInstance().terminateGlobalSession("global-unbekannt", unknown);
        unknown.await();
        assertNull(unknown.error);
        assertEquals(ApiResponseStatus.NOT_FOUND, unknown.status);
        assertEquals("a session the server does not know is no logout", session, connector.getGlobalSessionToken());
    }

    @Test
    public void registrationStoresTheNewUserAndRejectsATakenName() {
        C1Connector connector = registered();
        String trackingId = connector.getTrackingId();
        String login = newLogin();
        Result<C1ConnectorRegisterUserResponse> registration = new Result<>();
        WebService.getInstance().registerUser(login, "geheim", "Dr.", "w", "10115", "DE", "de", null, "app", true, registration);
        String userId = registration.ok().getUser().getId();
        assertEquals(userId, connector.getUserId());
        assertEquals(trackingId, connector.getTrackingId());
        assertNotNull(login(login, "geheim"));

        Result<C1ConnectorRegisterUserResponse> again = new Result<>();
        WebService.getInstance().registerUser(login, "anders", null, null, null, null, null, null, "app", true, again);
        assertEquals(409, again.httpError());
    }

    @Test
    public void requestsSignedWithAnotherSecretAreRejected() {
        C1ConnectorSettings settings = settings();
        settings.setClientSecret("nicht-das-geheimnis");
        C1Connector connector = connector(settings);
        Result<C1ConnectorTrackingIdResponse> signed = new Result<>();
        connector.registerDeviceForService(SERVICE_ID, signed);
        assertEquals(401, signed.httpError());
        assertNull(connector.getTrackingId());

        connector.enableNetworkSecurityHeader(false);
        Result<C1ConnectorTrackingIdResponse> unsigned = new Result<>();
        connector.registerDeviceForService(SERVICE_ID, unsigned);
        assertEquals(unsigned.ok().getTracking_id(), connector.getTrackingId());
    }

    @Test
    public void theSessionModeIsRestoredAtTheNextStart() {
        C1ConnectorSettings first = new C1ConnectorSettings();
        first.setContext(RuntimeEnvironment.getApplication());
        first.setSessionMode(C1ConnectorSessionMode.JWT);

        C1ConnectorSettings next = new C1ConnectorSettings();
        next.setContext(RuntimeEnvironment.getApplication());
        assertEquals(C1ConnectorSessionMode.JWT, next.getSessionMode());
    }
}
