package com.prirovan.connector.sdk.remoting;

import static com.prirovan.connector.sdk.remoting.C1ServicePaths.*;

import com.prirovan.connector.sdk.datamodel.ApiOffer;
import com.prirovan.connector.sdk.datamodel.parameter.BookmarkParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangeLoginAliasParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangeLoginParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ChangePasswordParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateGlobalSSOSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateGlobalSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceSSOSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceSessionParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.CreateServiceTicketParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.ModifyUserOptinParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.MultipleUserPropertiesParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.OAuthLoginParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterUserParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.UserPropertyParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetContractorsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetLoginTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetOptInResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetRecommendationResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetServiceTicketResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserInfoResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserMasterDataResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetUserStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorMatchingUserGroupsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorOAuthLoginResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRegisterUserResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSSOSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUpdateUserAccountStateResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorUserLoginNameResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetBookmarksResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1GetUserReadDocumentsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1IsBookmarkedResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1UserPropertyResponse;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The C1 API below settings.getApiBaseUrl(). Routes: C1ServicePaths.
 */
public interface C1Service {

    // region auth
    @POST(AUTH_GLOBAL_SESSION)
    Call<C1ConnectorSessionResponse> authCreateGlobalSession(@Body CreateGlobalSessionParameterInfo body);

    @GET(AUTH_GLOBAL_SESSION)
    Call<C1ConnectorSessionResponse> authValidateGlobalSession(@Header(HEADER_SESSION) String session);

    @DELETE(AUTH_GLOBAL_SESSION)
    Call<Void> authTerminateGlobalSessions(@Header(HEADER_SESSION) String session);

    @POST(AUTH_SERVICE_SESSION)
    Call<C1ConnectorSessionResponse> authCreateServiceSession(@Body CreateServiceSessionParameterInfo body);

    @GET(AUTH_SERVICE_SESSION_ID)
    Call<C1ConnectorSessionResponse> authValidateServiceSession(@Header(HEADER_SESSION) String session, @Path("service_id") String serviceId);

    @DELETE(AUTH_SERVICE_SESSION_ID)
    Call<Void> authTerminateServiceSession(@Header(HEADER_SESSION) String session, @Path("service_id") String service_id);

    @POST(AUTH_SERVICE_TICKET)
    Call<C1ConnectorGetServiceTicketResponse> authCreateServiceTicket(@Body CreateServiceTicketParameterInfo body);

    @POST(AUTH_LOGIN_TICKET)
    Call<C1ConnectorGetLoginTicketResponse> authCreateLoginTicket();

    @POST(AUTH_OAUTH)
    Call<C1ConnectorOAuthLoginResponse> oauthSigning(@Body OAuthLoginParameterInfo body);

    @POST(USER_REGISTER)
    Call<C1ConnectorRegisterUserResponse> userRegister(@Body RegisterUserParameterInfo body);
    // endregion

    // region external SSO
    @POST(SSO_GLOBAL_SESSION)
    Call<C1ConnectorSSOSessionResponse> externalssoCreateGlobalSSOSession(@Body CreateGlobalSSOSessionParameterInfo body);

    @POST(SSO_SERVICE_SESSION)
    Call<C1ConnectorSSOSessionResponse> externalssoCreateServiceSSOSession(@Header(HEADER_SESSION) String session, @Query("sso_token") String sso_token, @Body CreateServiceSSOSessionParameterInfo body);

    @GET(SSO_SERVICE_SESSION)
    Call<Void> externalssoValidateServiceSSOSession(@Header(HEADER_SESSION) String session, @Query("token") String token, @Query("extend") boolean extend);

    @DELETE(SSO_GLOBAL_SESSION)
    Call<Void> externalssoTerminateGlobalSSOSessions(@Header(HEADER_SESSION) String session);

    @DELETE(SSO_SERVICE_SESSION_ID)
    Call<Void> externalssoTerminateServiceSSOSession(@Header(HEADER_SESSION) String session, @Path("service_id") String service_id);
    // endregion

    // region tracking
    @POST(TRACKING_ID)
    Call<C1ConnectorTrackingIdResponse> trackingGenerateId(@Body Object empty);

    @POST(TRACKING_DEVICE)
    Call<C1ConnectorTrackingIdResponse> trackingGenerateIdForDevice(@Path("service_id") String serviceId, @Body DeviceParameterInfo device);

    @PUT(TRACKING_DEVICE_ID)
    Call<C1ConnectorTrackingIdResponse> updateDevice(@Path("service_id") String serviceId, @Path("tracking_id") String trackingId, @Body DeviceParameterInfo device);

    @POST(TRACKING_EVENTS)
    Call<C1ConnectorFlushEventsResponse> trackingSendEvents(@Path("tracking_id") String tracking_id, @Query("service_id") String service_id, @Body RequestBody events);

    @GET(TRACKING_ENTITLEMENTS)
    Call<C1ConnectorGetEntitlementsResponse> userGetEntitlementByTrackingId(@Path("tracking_id") String tracking_id, @QueryMap Map<String, String> query);

    @POST(TRACKING_PROPERTY)
    Call<Void> addUserPropertyToTrackingId(@Header(HEADER_SESSION) String session, @Path("tracking_id") String tracking_id, @Body UserPropertyParameterInfo property);

    @GET(TRACKING_PROPERTY_NAME)
    Call<C1UserPropertyResponse> getUserPropertyForTrackingId(@Header(HEADER_SESSION) String session, @Path("tracking_id") String tracking_id, @Path("property_name") String property_name);
    // endregion

    // region documents and offers
    @GET(USER_GROUP_ACTIONS)
    Call<C1ConnectorMatchingUserGroupsResponse> getMatchingUserGroups(@Path("store_id") String storeId, @QueryMap Map<String, String> query);

    @GET(RECOMMENDATIONS)
    Call<C1ConnectorGetRecommendationResponse> getContentRecommendation(@Header(HEADER_SESSION) String session, @QueryMap Map<String, String> query);

    @GET(OFFERS)
    Call<ApiOffer[]> offerGet(@Header(HEADER_SESSION) String session);
    // endregion

    // region entitlements
    @GET(USER_ENTITLEMENTS)
    Call<C1ConnectorGetEntitlementsResponse> userGetEntitlement(@Header(HEADER_SESSION) String session, @QueryMap Map<String, String> query);

    @GET(USER_ENTITLEMENTS)
    Call<C1ConnectorGetEntitlementsResponse> userGetEntitlementJwt(@QueryMap Map<String, String> query);
    // endregion

    // region user info and login
    @GET(USERS_ID)
    Call<C1ConnectorGetUserInfoResponse> userGetInfo(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id);

    @GET(USERS_ID)
    Call<C1ConnectorGetUserInfoResponse> userGetInfoJwt(@Path("user_id") String user_id);

    @GET(USER_LOGIN)
    Call<C1ConnectorUserLoginNameResponse> userLoginGetInfo(@Header(HEADER_SESSION) String session);

    @GET(USER_LOGIN)
    Call<C1ConnectorUserLoginNameResponse> userLoginGetInfoJwt();

    @PUT(USER_LOGIN_NAME)
    Call<Void> userLoginUpdateName(@Header(HEADER_SESSION) String session, @Body ChangeLoginParameterInfo body);

    @PUT(USER_LOGIN_NAME)
    Call<Void> userLoginUpdateNameJwt(@Body ChangeLoginParameterInfo body);

    @PUT(USER_LOGIN_ALIAS)
    Call<Void> userLoginUpdateAlias(@Header(HEADER_SESSION) String session, @Body ChangeLoginAliasParameterInfo body);

    @PUT(USER_LOGIN_ALIAS)
    Call<Void> userLoginUpdateAliasJwt(@Body ChangeLoginAliasParameterInfo body);

    @PUT(USER_LOGIN_PASSWORD)
    Call<Void> userLoginUpdatePassword(@Header(HEADER_SESSION) String session, @Body ChangePasswordParameterInfo body);

    @PUT(USER_LOGIN_PASSWORD)
    Call<Void> userLoginUpdatePasswordJwt(@Body ChangePasswordParameterInfo body);
    // endregion

    // region account state
    @GET(USER_ACCOUNT_STATE)
    Call<C1ConnectorGetUserStateResponse> userAccountGetState(@Header(HEADER_SESSION) String session);

    @GET(USER_ACCOUNT_STATE)
    Call<C1ConnectorGetUserStateResponse> userAccountGetStateJwt();

    @GET(USER_SERVICE_STATE)
    Call<C1ConnectorGetUserStateResponse> userAccountServiceGetState(@Header(HEADER_SESSION) String session, @Path("session_service_id") String session_service_id);

    @GET(USER_SERVICE_STATE)
    Call<C1ConnectorGetUserStateResponse> userAccountServiceGetStateJwt(@Path("session_service_id") String session_service_id);

    @PUT(USER_ACCOUNT_STATE_LOCKED)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateLocked(@Header(HEADER_SESSION) String session);

    @PUT(USER_ACCOUNT_STATE_LOCKED)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateLockedJwt();

    @PUT(USER_ACCOUNT_STATE_UNLOCKED)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateUnlocked(@Header(HEADER_SESSION) String session);

    @PUT(USER_ACCOUNT_STATE_UNLOCKED)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateUnlockedJwt();

    @PUT(USER_ACCOUNT_STATE_INACTIVE)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateInactive(@Header(HEADER_SESSION) String session);

    @PUT(USER_ACCOUNT_STATE_INACTIVE)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateInactiveJwt();

    @PUT(USER_ACCOUNT_STATE_ACTIVE)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateActive(@Header(HEADER_SESSION) String session);

    @PUT(USER_ACCOUNT_STATE_ACTIVE)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountSetStateActiveJwt();

    @PUT(USER_SERVICE_STATE_LOCKED)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateLocked(@Header(HEADER_SESSION) String session, @Path("session_service_id") String session_service_id);

    @PUT(USER_SERVICE_STATE_LOCKED)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateLockedJwt(@Path("session_service_id") String session_service_id);

    @PUT(USER_SERVICE_STATE_UNLOCKED)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateUnlocked(@Header(HEADER_SESSION) String session, @Path("session_service_id") String session_service_id);

    @PUT(USER_SERVICE_STATE_UNLOCKED)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateUnlockedJwt(@Path("session_service_id") String session_service_id);

    @PUT(USER_SERVICE_STATE_INACTIVE)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateInactive(@Header(HEADER_SESSION) String session, @Path("session_service_id") String session_service_id);

    @PUT(USER_SERVICE_STATE_INACTIVE)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateInactiveJwt(@Path("session_service_id") String session_service_id);

    @PUT(USER_SERVICE_STATE_ACTIVE)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateActive(@Header(HEADER_SESSION) String session, @Path("session_service_id") String session_service_id);

    @PUT(USER_SERVICE_STATE_ACTIVE)
    Call<C1ConnectorUpdateUserAccountStateResponse> userAccountServiceSetStateActiveJwt(@Path("session_service_id") String session_service_id);

    @DELETE(USER_ACCOUNT)
    Call<Void> userAccountDelete(@Header(HEADER_SESSION) String session);

    @DELETE(USER_ACCOUNT)
    Call<Void> userAccountDeleteJwt();
    // endregion

    // region master data
    @GET(USER_MASTERDATA)
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterData(@Header(HEADER_SESSION) String session);

    @GET(USER_MASTERDATA)
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterDataJwt();

    @GET(USER_MASTERDATA_KEY)
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterDataValue(@Header(HEADER_SESSION) String session, @Path("key") String key);

    @GET(USER_MASTERDATA_KEY)
    Call<C1ConnectorGetUserMasterDataResponse> userGetMasterDataValueJwt(@Path("key") String key);

    @FormUrlEncoded
    @PUT(USER_MASTERDATA)
    Call<Void> userUpdateMasterData(@Header(HEADER_SESSION) String session, @FieldMap Map<String, String> values);

    @FormUrlEncoded
    @PUT(USER_MASTERDATA)
    Call<Void> userUpdateMasterDataJwt(@FieldMap Map<String, String> values);

    @DELETE(USER_MASTERDATA_KEY)
    Call<Void> userDeleteMasterDataValue(@Header(HEADER_SESSION) String session, @Path("key") String key);

    @DELETE(USER_MASTERDATA_KEY)
    Call<Void> userDeleteMasterDataValueJwt(@Path("key") String key);
    // endregion

    // region opt-ins
    @GET(USER_OPTINS)
    Call<C1ConnectorGetOptInResponse[]> userOptInGet(@Header(HEADER_SESSION) String session, @QueryMap Map<String, String> query);

    @GET(USER_OPTINS)
    Call<C1ConnectorGetOptInResponse[]> userOptInGetJwt(@QueryMap Map<String, String> query);

    @PUT(USER_OPTINS)
    Call<Void> userOptInSet(@Header(HEADER_SESSION) String session, @Body ModifyUserOptinParameterInfo[] optins);

    @PUT(USER_OPTINS)
    Call<Void> userOptInSetJwt(@Body ModifyUserOptinParameterInfo[] optins);
    // endregion

    // region user properties
    @POST(USERS_PROPERTY)
    Call<C1UserPropertyResponse> addUserProperty(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id, @Body UserPropertyParameterInfo property);

    @POST(USERS_PROPERTY)
    Call<C1UserPropertyResponse> addUserPropertyJwt(@Path("user_id") String user_id, @Body UserPropertyParameterInfo property);

    @POST(USERS_PROPERTIES)
    Call<C1UserPropertyResponse[]> addMultipleUserProperties(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id, @Body MultipleUserPropertiesParameterInfo properties);

    @POST(USERS_PROPERTIES)
    Call<C1UserPropertyResponse[]> addMultipleUserPropertiesJwt(@Path("user_id") String user_id, @Body MultipleUserPropertiesParameterInfo properties);

    @GET(USERS_PROPERTY_NAME)
    Call<C1UserPropertyResponse> getUserProperty(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id, @Path("property_name") String property_name);

    @GET(USERS_PROPERTY_NAME)
    Call<C1UserPropertyResponse> getUserPropertyJwt(@Path("user_id") String user_id, @Path("property_name") String property_name);

    @GET(USERS_PROPERTIES)
    Call<C1UserPropertyResponse[]> getAllUserProperties(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id);

    @GET(USERS_PROPERTIES)
    Call<C1UserPropertyResponse[]> getAllUserPropertiesJwt(@Path("user_id") String user_id);

    @DELETE(USERS_PROPERTY_NAME)
    Call<Void> deleteUserProperty(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id, @Path("property_name") String property_name);

    @DELETE(USERS_PROPERTY_NAME)
    Call<Void> deleteUserPropertyJwt(@Path("user_id") String user_id, @Path("property_name") String property_name);
    // endregion

    // region bookmarks and read documents
    @POST(USERS_BOOKMARK)
    Call<Void> userAddBookmark(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id, @Path("document_id") String document_id, @Body BookmarkParameterInfo bookmark);

    @POST(USERS_BOOKMARK)
    Call<Void> userAddBookmarkJwt(@Path("user_id") String user_id, @Path("document_id") String document_id, @Body BookmarkParameterInfo bookmark);

    @GET(USERS_BOOKMARKS)
    Call<C1GetBookmarksResponse[]> userGetBookmarks(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id, @Query("type") String type);

    @GET(USERS_BOOKMARKS)
    Call<C1GetBookmarksResponse[]> userGetBookmarksJwt(@Path("user_id") String user_id, @Query("type") String type);

    @GET(USERS_BOOKMARK_ID)
    Call<C1IsBookmarkedResponse> userIsBookmarked(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id, @Path("document_id") String document_id, @Path("bookmark_id") String bookmark_id);

    @GET(USERS_BOOKMARK_ID)
    Call<C1IsBookmarkedResponse> userIsBookmarkedJwt(@Path("user_id") String user_id, @Path("document_id") String document_id, @Path("bookmark_id") String bookmark_id);

    @DELETE(USERS_BOOKMARK_ID)
    Call<Void> userDeleteBookmark(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id, @Path("document_id") String document_id, @Path("bookmark_id") String bookmark_id);

    @DELETE(USERS_BOOKMARK_ID)
    Call<Void> userDeleteBookmarkJwt(@Path("user_id") String user_id, @Path("document_id") String document_id, @Path("bookmark_id") String bookmark_id);

    @GET(USERS_READ_DOCUMENTS)
    Call<C1GetUserReadDocumentsResponse[]> userGetReadDocuments(@Header(HEADER_SESSION) String session, @Path("user_id") String user_id);

    @GET(USERS_READ_DOCUMENTS)
    Call<C1GetUserReadDocumentsResponse[]> userGetReadDocumentsJwt(@Path("user_id") String user_id);
    // endregion

    // region contractors
    @GET(USER_CONTRACTORS)
    Call<C1ConnectorGetContractorsResponse> getContractors(@Header(HEADER_SESSION) String session);

    @GET(USER_CONTRACTORS)
    Call<C1ConnectorGetContractorsResponse> getContractorsJwt();

    @PUT(USER_CONTRACTOR)
    Call<Void> updateContractor(@Header(HEADER_SESSION) String session, @Path("contractor_id") String contractor_id);

    @PUT(USER_CONTRACTOR)
    Call<Void> updateContractorJwt(@Path("contractor_id") String contractor_id);

    @DELETE(USER_CONTRACTOR)
    Call<Void> deleteContractor(@Header(HEADER_SESSION) String session, @Path("contractor_id") String contractor_id);

    @DELETE(USER_CONTRACTOR)
    Call<Void> deleteContractorJwt(@Path("contractor_id") String contractor_id);

    @DELETE(USER_CONTRACTORS)
    Call<Void> deleteContractors(@Header(HEADER_SESSION) String session);

    @DELETE(USER_CONTRACTORS)
    Call<Void> deleteContractorsJwt();
    // endregion
}
