/*
 * Checks a subscription by tracking id instead of by service session, reusing the parent's
 * poll-until-done flow and its callbacks. checkEntitlements starts an entitlements lookup by
 * tracking id together with the tracking event, with no session validation and no user details,
 * and a VALID result reports access without storing an SSO id. Only the tracking id and the access
 * flag are persisted, and checks run hourly.
 */
package com.obnomex.baseapp.c1sdk;

import com.prirovan.connector.sdk.exception.PreferencesException;
import com.obnomex.p4p.model.ExternalAbo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;

public class TSPSubscriptionAboC1 extends TSPExternalAboC1
{
    //################################ fields

    public static final String TAG = TSPSubscriptionAboC1.class.getSimpleName();
    public static final boolean DBG = false;

    protected static final int VERSION = 2;

    static {
        // Runs once, when this class is first initialized, and changes the shared static label;
        // from then on reportCurrentStatusToP4P reports this label for parent instances too, while
        // DOC_ACCESS_PRODUCTS keeps the label it was built with.
        TSPExternalAboC1.ABO_INFO_STR = "TSP_GP_Subscription_Abo";
    }


    //################################ lifecycle

    public TSPSubscriptionAboC1()
    {
        // Passes object version 2, the same value as VERSION; the tracking id stays null, so
        // performCheck fails until deserialize fills it in.
        super(2, false);
    }

    public TSPSubscriptionAboC1(String trackingId)
    {
        super(VERSION, true);
        mTrackingId = trackingId;
    }

    //################################ methods

    /**
     * use checkAsync() for asynchronous check
     *
     * @throws PreferencesException
     */
    @Override
    protected void checkEntitlements() throws PreferencesException {
        if (mTrackingId.isEmpty()) ;

        try {
            // Lookup errors are swallowed, since the lookup only affects the subscription_status
            // attribute.
            C1.get().connector().getEntitlementsForTrackingId(mEntitlementsResponseListener);
        } catch (Exception e) {

        }

        // The check completes when this event responds, through the inherited
        // mTrackingResponseListener.
        C1.get().connector().trackEvent("tsp", C1.get().getTrackingParams("epaper-overview"), mTrackingResponseListener);
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {
        // With no tracking id, the method fails without contacting the connector.
        if (mTrackingId == null || mTrackingId.length() == 0) {
            return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        }

        mCheckDone.set(false);
        mCurrSessionResponse = null;
        mCurrEntitlementsResponse = null;

        mCheckStatus = EXT_ABO_STATUS.FAILED_TO_CHECK;

        try {

            checkEntitlements();
        } catch (Throwable e) {

            return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
        }

        // Same unbounded 300 ms poll as the parent, ended only by a callback.
        while (!mCheckDone.get()) {
            try {
                Thread.sleep(300);
            } catch (Throwable e) {

            }
        }

        // Unlike the parent, no SSO id is saved, because this check never sets mUserId.
        if (mCheckStatus == EXT_ABO_STATUS.VALID) {
            reportCurrentStatusToP4P();
        }

        return mCheckStatus;

    }

    @Override
    protected boolean serialize(DataOutput out) throws IOException {

        // Writes the version, the tracking id and the access flag; the version 2 branch of
        // deserialize must read them in the same order.
        out.writeInt(VERSION);
        out.writeUTF(mTrackingId);

        out.writeBoolean(mHasAccess);

        return true;
    }

    @Override
    protected boolean deserialize(DataInput in) throws IOException {
        mSerializeVer = in.readInt();
        if (mSerializeVer == 1) {
            mTrackingId = in.readUTF();

            mEntitlements = new HashSet<String>();

            // Version 1 stored entitlement ids after the tracking id, while version 2 stores the
            // access flag and leaves mEntitlements unchanged.
            int entitlements = in.readInt();
            if (entitlements > 0) {
                for (int i = 0; i < entitlements; i++)
                    mEntitlements.add(in.readUTF());
            }
        } else if (mSerializeVer == 2) {
            mTrackingId = in.readUTF();
            mHasAccess = in.readBoolean();
        }

        return true;
    }


    //################################ impl


    @Override
    public long getCheckIntervalMillis() {
        // 1000 × 60 × 60 = 3,600,000 ms, hourly rather than the parent's daily interval; the 250
        // ms retry interval is inherited.
        return 1000 * 60 * 60;//1 hour
    }

    @Override
    public long getMaxFailedCheckIntervalMillis() {
        // Same 604,800,000 ms limit as the parent.
        return 1000 * 60 * 60 * 24 * 7; //one week
    }
}
