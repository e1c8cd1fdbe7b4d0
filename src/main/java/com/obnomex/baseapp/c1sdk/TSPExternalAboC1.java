/*
 * Verifies a subscription by validating a stored service session through the C1 connector, then
 * decides document access from the status that a tracking event returns. performCheck resets the
 * shared completion flag and calls checkEntitlements to start the asynchronous session validation.
 * It then polls every 300 ms until a callback marks the check done. The session callback stores
 * user details and fires an entitlements request and a tracking event, and the tracking callback
 * sets mHasAccess and the final status. A VALID result is reported for every PDF group and the
 * user id is saved, while serialize and deserialize persist the ids, the user details and the
 * access flag.
 */
package com.obnomex.baseapp.c1sdk;

import com.prirovan.connector.sdk.datamodel.Entitlement;
import com.prirovan.connector.sdk.datamodel.Session;
import com.prirovan.connector.sdk.datamodel.User;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.baseapp.logic.BatchManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TSPExternalAboC1 extends ExternalAbo
{
    //################################ fields

    public static final String TAG = TSPExternalAboC1.class.getSimpleName();
    public static final boolean DBG = false;

    /**
     * Format number that serialize writes first; deserialize understands versions 1 and 2.
     */
    protected static final int VERSION = 2;

    /**
     * Label passed to reportAboStatusToP4P and the only entry of DOC_ACCESS_PRODUCTS; it is not
     * final because TSPSubscriptionAboC1 reassigns it.
     */
    protected static String ABO_INFO_STR = "TSP_SSO_Abo";

    /**
     * Built once from ABO_INFO_STR when this class initializes, so a later reassignment of that
     * string does not change this array.
     */
    protected static final String[] DOC_ACCESS_PRODUCTS = new String[]{ABO_INFO_STR};

    protected String mSessionServiceId;
    protected String mTrackingId;

    protected String mCurrSessionResponse;
    protected String mCurrEntitlementsResponse;

    protected String mErrorDescription = "";
    /**
     * Set to false at the start of performCheck and to true by whichever callback ends the check;
     * the atomic flag and the volatile status let the polling loop see values written by the
     * callbacks.
     */
    protected AtomicBoolean mCheckDone = new AtomicBoolean(false);
    protected volatile EXT_ABO_STATUS mCheckStatus;

    protected String mLastSessionResponse;
    protected String mLastEntitlementsResponse;

    /**
     * Only source for hasDocAccess and hasValidAboAccess; it is true only when the latest tracking
     * response status is "open", and it is persisted.
     */
    protected boolean mHasAccess;
    /**
     * Entitlement ids from the latest entitlements response, used only to choose the
     * subscription_status attribute; serialize does not write them.
     */
    protected HashSet<String> mEntitlements;

    protected String mUserFirstName;
    protected String mUserLastName;
    protected String mEmail;
    protected String mUserId;

    /**
     * Format number read by the most recent deserialize call.
     */
    protected int mSerializeVer;

    //################################ lifecycle

    public TSPExternalAboC1()
    {
        // Leaves both ids null, so performCheck fails until deserialize fills them in.
        super(1, false);
    }

    /**
     * performCheck needs a non-empty sessionServiceId, or it fails without contacting the
     * connector.
     */
    public TSPExternalAboC1(String sessionServiceId, String trackingId)
    {
        super(1, true);
        mSessionServiceId = sessionServiceId;
        mTrackingId = trackingId;
    }

    /**
     * Lets a subclass pass its own object version.
     */
    protected TSPExternalAboC1(int objectVersion, boolean storeAtCreation)
    {
        super(objectVersion, storeAtCreation);
    }


    //################################ methods

    public void checkAsync()
    {
        // Runs the inherited check() on a new thread and discards any exception, so callers get
        // neither a result nor an error from this method.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        check();
                    } catch (Exception e) {
                    }

                }
            }).start();
        } catch (Exception e) {
        }
    }

    /**
     * use checkAsync() for asynchronous check...
     * @throws PreferencesException
     */
    protected void checkEntitlements() throws PreferencesException
    {
        if (mSessionServiceId.isEmpty());
        mErrorDescription = "";

        // The session id has to be set on the connector before validateServiceSession runs with
        // the "tsp" key.
        C1.get().connector().setSessionServiceId(mSessionServiceId);
        C1.get().connector().validateServiceSession("tsp", new WebServiceCallback<C1ConnectorSessionResponse>() {
            @Override
            public void onFailure(Exception e) {

                // Keeps only the readable description from the error message, as worked out by
                // extractDescription.
                mErrorDescription = extractDescription(e.getMessage());
                mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
                mCheckDone.set(true);

            }

            @Override
            public void onCancel() {
                mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
                mCheckDone.set(true);
            }

            @Override
            public void onSuccess(ApiResponseStatus arg0, C1ConnectorSessionResponse arg1) {
                try {
                    String status = arg0.toString();

                    // Any status other than OK (case ignored) ends the check as FAILED_TO_CHECK
                    // and keeps the raw status as the last error message.
                    if (!"OK".equalsIgnoreCase(status)) {
                        mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
                        mCheckDone.set(true);
                        mLastCheckErrorMessage = status;
                        mErrorDescription = extractDescription(status);
                        return;
                    }


                    mLastSessionResponse = arg1.getSession().toString();
                    Session session = arg1.getSession();
                    // A missing session or user means the session is not valid, so the check ends
                    // as INVALID rather than FAILED_TO_CHECK.
                    if (session == null) {
                        mCheckStatus = EXT_ABO_STATUS.INVALID;
                        mCheckDone.set(true);
                        return;
                    }

                    User user = session.getUser();
                    if (user == null) {
                        mCheckStatus = EXT_ABO_STATUS.INVALID;
                        mCheckDone.set(true);
                        return;
                    }


                    // Profile data is optional, and any exception here is swallowed so the check
                    // goes on; the email falls back to the login when the master data email is
                    // null or empty.
                    if (session.getMasterdata() != null) {
                        try {
                            mEmail = session.getMasterdata().getEmail();
                            if (mEmail == null || mEmail.isEmpty()) {
                                mEmail = user.getLogin();
                            }
                            mUserFirstName = session.getMasterdata().getFirst_name();
                            mUserLastName = session.getMasterdata().getLast_name();
                            mUserId = session.getUser().getId();

                            BatchManager.INSTANCE.setAttribute("firstname", mUserFirstName);
                            BatchManager.INSTANCE.setAttribute("lastname", mUserLastName);
                            BatchManager.INSTANCE.setAttribute("tracking_id", C1.get().getTrackingId());
                        } catch (Exception e) {

                        }
                    }

                    String userId = user.getId();
                    // Without a user id neither the customer id nor the entitlement lookup can be
                    // set, so the check ends as INVALID.
                    if (userId == null) {
                        mCheckStatus = EXT_ABO_STATUS.INVALID;
                        mCheckDone.set(true);
                        return;
                    }

                    // The user id has to be on the connector's user model before
                    // getEntitlementsForUser is called.
                    BatchManager.INSTANCE.setCustomerId(userId);
                    C1.get().connector().getUserModel().setUserId(userId);

                    try {
                        // The entitlements request only sets the subscription_status attribute and
                        // never sets mCheckDone, so its failure neither blocks nor ends the check.
                        C1.get().connector().getEntitlementsForUser(mEntitlementsResponseListener);
                    } catch (Exception e) {
                    }

                    // The check finishes when this tracking event responds, through
                    // mTrackingResponseListener, which also sets mHasAccess.
                    C1.get().connector().trackEvent("tsp", C1.get().getTrackingParams("epaper-overview", session.getId()), mTrackingResponseListener);


                } catch (Exception e) {
                    // An unexpected exception still ends the check, so the polling loop in
                    // performCheck does not wait forever.
                    mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
                    mCheckDone.set(true);
                }
            }
        });

    }

    @Override
    protected EXT_ABO_STATUS performCheck()
    {
        // With no session id there is nothing to validate, so the method fails at once.
        if (mSessionServiceId == null || mSessionServiceId.length() == 0) {
            return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        }

        mCheckDone.set(false);
        mCurrSessionResponse = null;
        mCurrEntitlementsResponse = null;

        // Default result, kept when a callback ends the check without choosing another status.
        mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;

        try {

            checkEntitlements();
        } catch (Throwable e) {

            return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        }

        // Blocks the calling thread in 300 ms steps with no timeout; it returns only after a
        // callback sets mCheckDone.
        while (!mCheckDone.get()) {
            try {
                Thread.sleep(300);
            } catch (Throwable e) {

            }
        }

        // Only a VALID check reports access for the PDF groups and stores the user id as the SSO
        // id; other results return without these side effects.
        if (mCheckStatus == EXT_ABO_STATUS.VALID)
        {
            reportCurrentStatusToP4P();
            Settings.get().setP4PSsoId(mUserId);
        }

        return mCheckStatus;

    }

    @Override
    protected boolean serialize(DataOutput out) throws IOException
    {

        // The field order here must match the version 2 branch of deserialize exactly.
        out.writeInt(VERSION);

        out.writeUTF(mSessionServiceId);
        out.writeUTF(mTrackingId);
        // Empty placeholder in the slot where deserialize reads mLastSessionResponse, so the
        // fields up to the user id keep the version 1 order.
        out.writeUTF("");
        out.writeUTF(mUserFirstName);
        out.writeUTF(mUserLastName);
        out.writeUTF(mEmail);
        out.writeUTF(mUserId);

        out.writeBoolean(mHasAccess);

        return true;
    }

    @Override
    protected boolean deserialize(DataInput in) throws IOException
    {
        // Version 1 data ends with an entitlement count followed by that many ids, and version 2
        // data ends with the access flag; any other version reads nothing more and still returns
        // true.
        mSerializeVer = in.readInt();
        if (mSerializeVer == 1)
        {
            mSessionServiceId = in.readUTF();
            mTrackingId = in.readUTF();
            mLastSessionResponse = in.readUTF(); //backwards compatibility: deserialize but ignore

            mUserFirstName = in.readUTF();
            mUserLastName = in.readUTF();
            mEmail = in.readUTF();
            mUserId = in.readUTF();

            mEntitlements = new HashSet<String>();

            // A count of zero or less reads no ids.
            int entitlements = in.readInt();
            if (entitlements > 0) {
                for (int i = 0; i < entitlements; i++)
                    mEntitlements.add(in.readUTF());
            }
        }
        else if (mSerializeVer == 2)
        {
            mSessionServiceId = in.readUTF();
            mTrackingId = in.readUTF();
            mLastSessionResponse = in.readUTF(); //backwards compatibility: deserialize but ignore

            mUserFirstName = in.readUTF();
            mUserLastName = in.readUTF();
            mEmail = in.readUTF();
            mUserId = in.readUTF();

            mHasAccess = in.readBoolean();
            // Version 2 does not store entitlements, so the set stays empty until the next
            // entitlements response.
            mEntitlements = new HashSet<String>();
        }

        return true;
    }


    protected void reportCurrentStatusToP4P() {
        // Collects the id of every PDF group in list order and reports the current access flag for
        // all of them under ABO_INFO_STR.
        List<PdfGroup> pdfGroups = App.get().getState().getPdfPlaces().getGroups();
        int[] ids = new int[pdfGroups.size()];

        int i = 0;
        for (PdfGroup grp : pdfGroups) {
            ids[i] = grp.getGroupId();
            i++;
        }
        boolean validatedIap = hasValidAboAccess();

        ExternalAbo.reportAboStatusToP4P(ids, ABO_INFO_STR, validatedIap);
    }

    //################################ impl


    @Override
    public long getCheckIntervalMillis() {
        // 1000 × 60 × 60 × 24 = 86,400,000 ms between regular checks.
        return 1000 * 60 * 60 * 24; ///check every 24 hours
    }

    @Override
    public int getFailedToCheckRetryIntervalMillis() {
        // Waits 250 ms before retrying after a FAILED_TO_CHECK result.
        return 250;
    }

    @Override
    public long getMaxFailedCheckIntervalMillis() {
        // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, which still fits in an int.
        return 1000 * 60 * 60 * 24 * 7; //one week
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument doc) {
        // The document is ignored: every document gets the one-label array when access is granted,
        // and an empty array otherwise.
        return hasDocAccess(doc) ? DOC_ACCESS_PRODUCTS : new String[]{};
    }

    @Override
    public boolean hasDocAccess(PdfDocument doc) {
        return mHasAccess;
    }

    @Override
    public void remove()
    {
        // After the inherited removal, the customer id is cleared only for instances of this exact
        // class; TSPSubscriptionAboC1 instances leave it in place.
        super.remove();

        if(this instanceof TSPSubscriptionAboC1 == false)
            BatchManager.INSTANCE.setCustomerId("");
    }

    public boolean hasValidAboAccess() {
        return mHasAccess;
    }

    public String getServiceSessionId() {
        return mSessionServiceId != null ? mSessionServiceId : "";
    }

    public String getUserName() {
        String name = "";

        // Stays empty unless both parts are known; for example, "Ann" with a null last name gives
        // "".
        if (mUserFirstName != null && mUserLastName != null) name = mUserFirstName + " " + mUserLastName;

        return name;
    }

    public String getUserEmail() {
        String email = mEmail != null ? mEmail : "";

        return email;
    }

    public String getUserId()
    {
        String id = mUserId != null ? mUserId : "";

        return id;
    }

    /**
     * Returns null for a null response, a null entitlement array or any thrown error, and
     * otherwise the set of non-empty ids; duplicates collapse, and a response with no usable ids
     * gives an empty set.
     */
    private HashSet<String> toEntitlementSet(C1ConnectorGetEntitlementsResponse obj) {
        if (obj == null) return null;

        try {
            HashSet<String> set = new HashSet<String>();

            Entitlement[] entitlements = obj.getEntitlements();
            if (entitlements == null) return null;

            for (int i = 0; i < entitlements.length; i++) {
                String entitlementId = entitlements[i].getEntitlement_id();

                if (entitlementId == null || entitlementId.length() <= 0) continue;

                set.add(entitlementId);
            }

            return set;
        } catch (Throwable e) {
        }

        return null;
    }

    /**
     * Reads the text from the first { to the first } as JSON and takes its description; for
     * example, code 401 {"description":"expired"} gives "expired". A nested object ends at its own
     * }, so its parse fails and the method falls back to the pattern below.
     */
    private String extractDescription(String from)
    {
        String out = "";

        try
        {
            //try json parsing here
            String json = from.substring(from.indexOf("{"), from.indexOf("}") + 1 );
            JSONObject jsonObject = new JSONObject(json);
            out = jsonObject.optString("description");
        }
        catch(Exception e)
        {
        }

        //fall back to the description='...' pattern if no description was found
        if(out.isEmpty() && from.contains("description"))
        {
            try
            {
                // The description=' marker is 13 characters long, so description='bad token',
                // code=1 gives "bad token"; if both attempts fail, the result is "".
                String description = from.substring(from.indexOf("description='") + 13, from.indexOf("',"));
                if(!description.isEmpty())
                    out = description;
            }
            catch (Exception e)
            {

            }
        }

        return out;
    }

    //################################ listeners

    final protected WebServiceCallback<C1ConnectorFlushEventsResponse> mTrackingResponseListener = new WebServiceCallback<C1ConnectorFlushEventsResponse>() {

        @Override
        public void onFailure(Exception e) {
            // A failed or cancelled tracking event ends the whole check as FAILED_TO_CHECK.
            mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
            mCheckDone.set(true);
        }

        @Override
        public void onCancel() {
            mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
            mCheckDone.set(true);
        }

        @Override
        public void onSuccess(ApiResponseStatus responseStatus, C1ConnectorFlushEventsResponse obj) {
            try {

                // A missing response or a missing status ends the check as INVALID.
                if (obj == null || obj.getStatus() == null) {
                    mCheckStatus = EXT_ABO_STATUS.INVALID;
                    mCheckDone.set(true);

                    return;
                }

                // "open" (case ignored) grants access and any other status revokes it, but every
                // non-null status makes the check VALID.
                if ("open".equalsIgnoreCase(obj.getStatus())) {
                    mHasAccess = true;
                } else {
                    mHasAccess = false;
                }


                mCheckStatus = EXT_ABO_STATUS.VALID;
                mCheckDone.set(true);
            } catch (Exception e) {
                mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;
                mCheckDone.set(true);
            }
        }
    };

    final protected WebServiceCallback<C1ConnectorGetEntitlementsResponse> mEntitlementsResponseListener = new WebServiceCallback<C1ConnectorGetEntitlementsResponse>() {

        // Entitlement failures and cancels are ignored, because this listener never ends the
        // check.
        @Override
        public void onFailure(Exception e) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onSuccess(ApiResponseStatus arg0, C1ConnectorGetEntitlementsResponse obj) {
            try {
                String status = arg0.toString();
                // A non-OK status is recorded as the last error and leaves the previous
                // entitlements untouched.
                if (!"OK".equalsIgnoreCase(status)) {
                    mLastCheckErrorMessage = status;

                    return;
                }

                if (obj == null || obj.getEntitlements() == null) return;

                // Replaces the previous set; the new value may be null if toEntitlementSet fails.
                mEntitlements = toEntitlementSet(obj);

                String userSubscriptionStatus = "not subscribed";
                if (mEntitlements != null) {
                    // Premium wins when both ids are present, and neither id gives "not
                    // subscribed".
                    if (mEntitlements.contains("tpluspremium-entitlement")) userSubscriptionStatus = "Premium";
                    else if (mEntitlements.contains("tplus-entitlement")) userSubscriptionStatus = "TPlus";
                }

                BatchManager.INSTANCE.setAttribute("subscription_status", userSubscriptionStatus);

            } catch (Exception e) {
            }
        }
    };
}
