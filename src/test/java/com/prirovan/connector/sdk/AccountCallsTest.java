package com.prirovan.connector.sdk;

import static com.prirovan.connector.sdk.ConnectorTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prirovan.connector.sdk.datamodel.parameter.ModifyUserOptinParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetOptInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUpdateUserAccountStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetBookmarksResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetUserReadDocumentsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1IsBookmarkedResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1UserPropertyResponse;
import com.prirovan.connector.sdk.model.entity.ManagerEntity;
import com.prirovan.connector.sdk.model.entity.OptInEntity;
import com.prirovan.connector.sdk.model.entity.TrackEntity.Event;
import com.prirovan.connector.sdk.model.entity.UserMasterEntity;
import com.prirovan.connector.sdk.remoting.WebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.C1Server;

/** The account calls of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountCallsTest {

    private C1Connector connector;
    private WebService webService;
    private String login;
    private String userId;
    private String session;

    @Before
    public void logIn() {
        connector = registered();
        webService = WebService.getInstance();
        login = newLogin();
        userId = C1Server.get().addUser(login, "geheim", "Erika", "Muster");
        session = login(login, "geheim");
    }

    @Test
    public void aLockedAccountCanNoLongerLogIn() {
        Result<C1ConnectorUpdateUserAccountStateResponse> lock = new Result<>();
        webService.updateUserAccountState(session, ManagerEntity.UserState.LOCKED, null, lock);
        assertEquals("locked", lock.ok().getState());
        Result<C1ConnectorGetUserStateResponse> state = new Result<>();
        webService.getUserAccountState(session, state);
        assertEquals("locked", state.ok().getState());

        Result<C1ConnectorSessionResponse> refused = new Result<>();
        webService.createGlobalSession(login, "geheim", CLIENT_KEY, "dailynews-test", "app", null, false, refused);
        assertEquals(403, refused.httpError());
    }

    @Test
    public void masterDataOptInsAndPropertiesAreKeptForTheUser() {
        Result<Void> update = new Result<>();
        webService.updateUserMasterData(session, new UserMasterEntity.Data[]{
                UserMasterEntity.Data.FIRST_NAME.initValue("Erika Maria"),
                UserMasterEntity.Data.LAST_NAME.initValue("Mustermann")}, update);
        update.ok();
        Result<C1ConnectorGetUserMasterDataResponse> firstName = new Result<>();
        webService.getUserMasterdataValue(session, UserMasterEntity.Data.FIRST_NAME, firstName);
        assertEquals("Erika Maria", firstName.ok().getMasterdata().get("first_name"));

        Result<Void> optIns = new Result<>();
        webService.setUserOptIns(session, optIns, new ModifyUserOptinParameterInfo[]{
                new ModifyUserOptinParameterInfo("newsletter", true), new ModifyUserOptinParameterInfo("werbung", false)});
        optIns.ok();
        Result<C1ConnectorGetOptInResponse[]> newsletter = new Result<>();
        webService.getUserOptIns(session, new OptInEntity.Retrieve[]{OptInEntity.Retrieve.KEY.initValue("newsletter")}, newsletter);
        C1ConnectorGetOptInResponse[] found = newsletter.ok();
        assertEquals(1, found.length);
        assertTrue(found[0].isValue());

        Result<C1UserPropertyResponse> added = new Result<>();
        webService.addUserProperty(session, userId, new UserPropertyParameterInfo("Lieblingsressort", "Kultur"), added);
        added.ok();
        Result<C1UserPropertyResponse> property = new Result<>();
        webService.getUserProperty(session, userId, "lieblingsressort", property);
        assertEquals("Kultur", property.ok().getValue());
        Result<C1UserPropertyResponse> otherUser = new Result<>();
        webService.getUserProperty(session, "u-0", "lieblingsressort", otherUser);
        assertEquals(403, otherUser.httpError());
    }

    @Test
    public void bookmarksAreFoundUntilDeletedAndReadDocumentsComeFromTracking() {
        Result<Void> add = new Result<>();
        webService.createUserBookmark(session, userId, "artikel-7", "article", add);
        add.ok();
        Result<C1GetBookmarksResponse[]> list = new Result<>();
        webService.getUserBookmarks(session, userId, "article", list);
        C1GetBookmarksResponse[] bookmarks = list.ok();
        assertEquals(1, bookmarks.length);
        assertEquals("artikel-7", bookmarks[0].getDocument_id());
        assertNotNull(bookmarks[0].getCreated());
        String bookmarkId = bookmarks[0].getBookmark_id();

        Result<C1IsBookmarkedResponse> marked = new Result<>();
        webService.getUserIsBookmarked(session, userId, "artikel-7", bookmarkId, marked);
        assertTrue(marked.ok().isBookmarked());
        Result<Void> delete = new Result<>();
        webService.deleteUserBookmark(session, userId, "artikel-7", bookmarkId, delete);
        delete.ok();
        Result<C1IsBookmarkedResponse> gone = new Result<>();
        webService.getUserIsBookmarked(session, userId, "artikel-7", bookmarkId, gone);
        assertFalse("404 reads as not bookmarked", gone.ok().isBookmarked());

        Result<C1ConnectorFlushEventsResponse> read = new Result<>();
        connector.trackEvent(SERVICE_ID, new Event[]{Event.CONTENT_ID.initValue("artikel-9"), Event.SESSION_ID.initValue(session)}, read);
        read.ok();
        Result<C1GetUserReadDocumentsResponse[]> documents = new Result<>();
        webService.getUserReadDocuments(session, userId, documents);
        C1GetUserReadDocumentsResponse[] readDocuments = documents.ok();
        assertEquals(1, readDocuments.length);
        assertEquals("artikel-9", readDocuments[0].getDocument_id());
    }
}
