package com.prirovan.connector.sdk.remoting;

import static com.prirovan.connector.sdk.remoting.C1ServicePaths.*;

import com.prirovan.connector.sdk.datamodel.parameter.AssignPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.parameter.RegisterPurchaseParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The CIP API below settings.getCipBaseUrl(): purchases and in-app offers; the migration call
 * goes to a URL of its caller's choice.
 */
public interface C1CipService {

    @POST(CIP_PURCHASE_REGISTER)
    Call<C1ConnectorPurchaseResponse> purchaseRegister(@Body RegisterPurchaseParameterInfo purchase);

    @POST(CIP_PURCHASE_ASSIGN)
    Call<C1ConnectorPurchaseResponse> purchaseAssignToUser(@Body AssignPurchaseParameterInfo assignment);

    @GET(CIP_INAPP_OFFERS)
    Call<C1ConnectorGetInAppOffersResponse> getAvailableInAppOffers(@Header(HEADER_SESSION) String session, @Query("deeplink_base") String deeplink_base);

    @POST
    Call<Void> migrateJsonData(@Url String serviceBaseUrl, @Body String json);
}
