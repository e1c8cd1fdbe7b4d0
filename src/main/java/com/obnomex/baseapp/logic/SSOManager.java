/*
 * Manages the user's login and Google Play subscription state through the C1 SDK, reading the
 * current login and subscription records from BaseApp. Logins and subscription records are created
 * by ExternalAboTask runs on the P4P executor, and their results are reported through EV events
 * named by the constants below. The shared state is loginTask, which allows only one login at a
 * time, and loginType, which is passed into the finish event. Google sign-in stores a C1 session
 * id in private shared preferences and then starts an internal login.
 */
package com.obnomex.baseapp.logic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.prirovan.connector.sdk.controller.PurchaseHandler;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGoogleSignInResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.baseapp.c1sdk.TSPExternalAboC1;
import com.obnomex.baseapp.c1sdk.TSPSubscriptionAboC1;
import com.obnomex.baseapp.events.EventSSOLogout;
import com.obnomex.baseapp.events.EventSSOTaskFinished;
import com.obnomex.events.EV;
import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;

/**
 * Singleton manager class
 *
 */
public enum SSOManager {
	/**
	 * The single constant gives one process-wide instance, so these fields are shared by every
	 * caller.
	 */
	INSTANCE;


	public static final String EV_SSO_TASK_DONE = "evSSOTaskFinished",
			EV_SSO_LOGOUT = "evSSOLogout",
			EV_SSO_GP_PURCHASE_SUCCESS = "evSSOGPPurchaseSuccess";

	public static final String TAG = SSOManager.class.getSimpleName();
	public static enum LOGIN_TYPE{
		INTERNAL,
		EXTERNAL
	};

	/**
	 * Read by loginTaskListener when it builds the finish event, so it reflects the login call
	 * that started the running task.
	 */
	private LOGIN_TYPE loginType = LOGIN_TYPE.INTERNAL;
	/**
	 * Non-null while a login task runs; login returns early until the listener clears it.
	 */
	private ExternalAboTask loginTask;
	/**
	 * Last values the matching getters returned while an active login record existed.
	 */
	private String userId;
	private String userName;
	private String userMail;

	/**
	 * On a successful purchase this creates a subscription record from the tracking id, links the
	 * purchase to the logged-in user if there is one, and then posts the purchase event.
	 */
	private final PurchaseHandler purchaseHandler = new PurchaseHandler() {
		@Override
		public void onPurchaseSuccess() {
			createGpSubscriptionSSO(C1.get().getTrackingId());
			assignPurchaseToUserIfNecessary();
			EV.post(EV_SSO_GP_PURCHASE_SUCCESS, null);
			// Adjust tracking
			AdjustWrapper.trackSubscriptionBuy(C1.getLastBoughtProductId());
		}

		@Override
		public void onPurchaseFailure(int i, String s) {
		}
	};

	private final ExternalAboTask.ExternalAboTaskListener loginTaskListener = new ExternalAboTask.ExternalAboTaskListener() {
		@Override
		public void externalAboTaskStarts(ExternalAbo externalAbo) {}

		@Override
		public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS extAboStatus, ExternalAbo externalAbo) {
			loginTask = null; // !! freigabe damit neuer task gestartet werden kann
			// Runs once the task has finished, so if the login set an active record, that record's
			// user id is used.
			assignPurchaseToUserIfNecessary();
			// The cast holds for tasks started by login, which always builds a TSPExternalAboC1.
			EV.post(EV_SSO_TASK_DONE, new EventSSOTaskFinished((TSPExternalAboC1) externalAbo, extAboStatus, loginType));
		}
	};

	/**
	 * This listener and the restore listener are separate instances so that
	 * createGpSubscriptionSSO can choose one by its restore flag; both currently ignore the
	 * result.
	 */
	private final ExternalAboTask.ExternalAboTaskListener gpSubscriptionListener = new ExternalAboTask.ExternalAboTaskListener() {
		@Override
		public void externalAboTaskStarts(ExternalAbo externalAbo) {}

		@Override
		public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS extAboStatus, ExternalAbo externalAbo) {
		}
	};

	private final ExternalAboTask.ExternalAboTaskListener restoreGpSubscriptionListener = new ExternalAboTask.ExternalAboTaskListener() {
		@Override
		public void externalAboTaskStarts(ExternalAbo externalAbo) {}

		@Override
		public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS extAboStatus, ExternalAbo externalAbo) {
		}
	};

	/**
	 * Saves the session id before logging in with the service id. Any exception while reading the
	 * response ends the callback without a login.
	 */
	private final WebServiceCallback<C1ConnectorGoogleSignInResponse> signInCallback = new WebServiceCallback<C1ConnectorGoogleSignInResponse>() {
		@Override
		public void onSuccess(ApiResponseStatus apiResponseStatus, C1ConnectorGoogleSignInResponse response) {
			try {
				String sessionId = response.getSessionId();
				saveC1GlobalSession(sessionId);
				login(response.getSessionServiceId(), LOGIN_TYPE.INTERNAL);
			} catch (Exception e) {}
		}

		@Override
		public void onFailure(Exception e) {}

		@Override
		public void onCancel() {}
	};


	public PurchaseHandler getPurchaseHandler(){return purchaseHandler;}
	/**
	 * Only checks that a login record exists, not that its access is valid.
	 */
	public boolean isUserLogged(){
		TSPExternalAboC1 tspLoginAbo = BaseApp.get().getActiveExtAbo();
		return tspLoginAbo != null;
	}

	/**
	 * Returns "" instead of null when no login record is active, and caches the value in the
	 * field.
	 */
	public String getUserId(){
		String usId = "";
		TSPExternalAboC1 tspLoginAbo = BaseApp.get().getActiveExtAbo();
		if (tspLoginAbo != null) {
			usId = tspLoginAbo.getUserId();
			userId = usId;
		}
		return usId;
	}

	public String getUserName(){
		String usName = "";
		TSPExternalAboC1 tspLoginAbo = BaseApp.get().getActiveExtAbo();
		if (tspLoginAbo != null) {
			usName = tspLoginAbo.getUserName();
			userName = usName;
		}
		return usName;
	}

	public String getUserMail(){
		String usMail = "";
		TSPExternalAboC1 tspLoginAbo = BaseApp.get().getActiveExtAbo();
		if (tspLoginAbo != null) {
			usMail = tspLoginAbo.getUserEmail();
			userMail = usMail;
		}
		return usMail;
	}

	public TSPExternalAboC1 getSSO(){
		return BaseApp.get().getActiveExtAbo();
	}
	public TSPSubscriptionAboC1 getGPSubscriptionSSO(){
		return BaseApp.get().getActiveGPSubscriptionAbo();
	}
	/**
	 * A login record with valid access is checked first; otherwise the Google Play subscription
	 * record decides.
	 */
	public boolean isUserSubscriber(){
		TSPExternalAboC1 tspLoginAbo = getSSO();
		if (tspLoginAbo != null && tspLoginAbo.hasValidAboAccess())
			return true;

		TSPSubscriptionAboC1 subscriptionAbo = getGPSubscriptionSSO();
		return subscriptionAbo != null && subscriptionAbo.hasValidAboAccess();
	}
	/**
	 * Looks only at the login record; a valid Google Play subscription alone still yields the
	 * negative status.
	 */
	public String getSSOFeedbackStatusCode(){
		if (getSSO() != null && getSSO().hasValidAboAccess())
			return "g\u00fcltig";
		else
			return "ung\u00fcltig";
	}


	/**
	 * Rechecks the login record if it is valid; otherwise rechecks the subscription record, or
	 * creates one on a background thread when none exists.
	 */
	public void checkAccess(){
		TSPExternalAboC1 sso = getSSO();
		if (sso != null && sso.hasValidAboAccess()) {
			sso.checkAsync();
			return;
		}

		// evtl google pay abo
		TSPSubscriptionAboC1 subscriptionSSO = getGPSubscriptionSSO();
		if (subscriptionSSO != null)
			subscriptionSSO.checkAsync();
		else { // check if there is a subscription
			try {
				Thread gpSsoThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							int count = 0;
							// Polls at most 20 times at 500 ms, so it waits up to about 10 seconds
							// for C1 to initialize.
							while (!C1.get().isInitialized() && count < 20) {
								count++;
								SystemClock.sleep(500);
							}
							// Runs even when the wait ran out before C1 was initialized.
							createGpSubscriptionSSO(C1.get().getTrackingId());
						} catch (Exception e) {
						}
					}
				});
				gpSsoThread.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A second call while a task runs is dropped, together with its loginType.
	 */
	public void login(String tspOrIdmAbo, LOGIN_TYPE loginType){
		if (loginTask != null)
			return; // es laeuft schon ein login task

		// Must be set before the task starts, because the listener reads it when the task is done.
		this.loginType = loginType;
		loginTask = new ExternalAboTask(new TSPExternalAboC1(tspOrIdmAbo, C1.get().getTrackingId()), loginTaskListener);
		loginTask.executeOnP4PExecutor();
	}

	public void createGpSubscriptionSSO(String orderId) {
		createGpSubscriptionSSO(orderId, false);
	}

	public void loginWithGoogle(Activity currentActivity) {
		C1.get().signInWithGoogle(currentActivity,"tsp", BaseApp.get().getGoogleClientId(), signInCallback);
	}

	/**
	 * The logout event is posted in both branches, so subscribers receive it even when nobody was
	 * logged in.
	 */
	public void logout(){
		ExternalAbo sso = getSSO();
		if (sso == null) {
			EV.post(EV_SSO_LOGOUT, new EventSSOLogout());
			return;
		}
		sso.logout();
		// reset c1 session
		saveC1GlobalSession("");
		// reset settings
		Settings.get().setP4PSsoId(null);

		EV.post(EV_SSO_LOGOUT, new EventSSOLogout());
	}

	/**
	 * Purchases are initialized before the subscription record is rebuilt with the restore
	 * listener.
	 */
	public void restoreGPPurchases() {
		C1.get().initPurchases();
		createGpSubscriptionSSO(C1.get().getTrackingId(), true);
	}

	/**
	 * Returns "" when nothing is stored or when any exception occurs. The store and key are shared
	 * with saveC1GlobalSession.
	 */
	public String getC1GlobalSession() {
		String globalSession = "";
		try {
			Context context = BaseApp.get().getApplicationContext();
			SharedPreferences prefs = context.getSharedPreferences("ssoManagerSP", Context.MODE_PRIVATE);
			globalSession = prefs.getString("ssoManagerC1GlobalSessionValue", "");
		} catch (Exception e) {}
		return globalSession;
	}

	public void assignPurchaseToUserIfNecessary() {
		// An empty id means no active login, so no purchase is assigned.
		String userId = getUserId();
		if (userId.isEmpty())
			return;
		C1.get().assignPurchaseToUser(userId);
	}

	public void assignPurchasesToUser(String userEmail) {
		if (userEmail == null || userEmail.isEmpty())
			return;
		C1.get().assignPurchaseToUser(userEmail);
	}

	/**
	 * orderId must not be null; an empty id does nothing. Any existing subscription record is
	 * logged out before the replacement task starts.
	 */
	public void createGpSubscriptionSSO(String orderId, boolean restore) {
		if (orderId.isEmpty())
			return;

		ExternalAbo sso = getGPSubscriptionSSO();
		if (sso != null)
			sso.logout();
		ExternalAboTask task = new ExternalAboTask(new TSPSubscriptionAboC1(orderId), restore ? restoreGpSubscriptionListener : gpSubscriptionListener);
		task.executeOnP4PExecutor();
	}

	private void saveC1GlobalSession(final String session) {
		// null is ignored, but "" is written, which is how logout clears the session. apply()
		// writes to disk asynchronously.
		if (session == null)
			return;
		try {
			Context context = BaseApp.get().getApplicationContext();
			SharedPreferences prefs = context.getSharedPreferences("ssoManagerSP", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("ssoManagerC1GlobalSessionValue", session);
			editor.apply();
		} catch (Exception e) {}
	}
}
