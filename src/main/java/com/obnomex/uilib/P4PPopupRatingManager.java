package com.obnomex.uilib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4plib.R;

/**
 * Shows a three-step rating flow (start, rating, cancel popups) once the app has spent enough time
 * in the foreground. State is kept in the "spPopRatingManager" preferences so the count and flags
 * survive restarts. The running flags are static, so they are shared by every instance.
 */
public abstract class P4PPopupRatingManager
{
	protected static final boolean DEBUG = true;
	public static final String TAG = "P4PPopupRatingManager";
	
	// param names
	public static String P4P_PARAM_DISABLED = "P4PRatingDisable"; 
	public static String P4P_PARAM_SHOW_THRESHOLD = "P4PRatingShow";
	public static String P4P_PARAM_SHOW_REMIND_THRESHOLD = "P4PRatingRemind"; 
	public static String P4P_PARAM_SHOW_SKIP_THRESHOLD = "P4PRatingSkip";

	// threshold times in ms
	private int showThresholdMs = 10*60*1000;
	private int remindThresholdMs = 10*60*1000;
	private int skipThresholdMs = 10*60*1000;

	// is app running in foreground or not?
	protected static boolean mAppIsRunning = false;
	protected static boolean mIsDialogActive = false;

	// Android context
	protected Activity mCtx;
	/** The activity the active popup was shown in. */
	protected Activity mDialogCtx;
	
	protected static P4PPopupRatingManager mInstance;
	private Thread ratingThread;
	
	/**
	 * Counts foreground time in 5 s steps. The loop ends when prefs is null, the app is paused,
	 * rating is turned off, or the thread is interrupted while sleeping.
	 */
	private final Runnable ratingRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			try {
			    while(true)
			    {
			        // An interrupt during this sleep throws InterruptedException, which is the
			        // only way stopRatingThread ends the loop.
			        Thread.sleep(5000); // 5s

			        if (prefs == null) {
			        	break;
					}

			        // stop running thread in case app is in background
			        if (!mAppIsRunning) {
			        	break;
					}

			        // stop running thread in case rating is disabled
			    	if (!prefs.getBoolean("spRatingActive", true)) {
			    		break;
					}
			    	
			    	// Adds 5000 to the stored total, so only time spent while this loop runs
			    	// counts, across launches. With the 10 minute default, the total is 600000
			    	// after 120 ticks. The popup needs more than that, so it first fires on tick
			    	// 121 (605000).
			    	long timeRunningStart = prefs.getLong("spTimeRunningStart", 0) + 5000;
			    	Editor ed = prefs.edit(); 
			    	ed.putLong("spTimeRunningStart", timeRunningStart);
			    	ed.commit();

					// initial rating popup should be shown at least once
			        boolean needToShow = prefs.getBoolean("spNeedToShow", true);			        
			        long timeRunning = prefs.getLong("spTimeRunningStart", 0);
			        // Every branch also requires showThreshold > 0, so a show threshold of 0 or
			        // less suppresses the reminder popups too.
			        int showThreshold = showThresholdMs;
			        
			        // check if initial rating dialog should be shown
			        if (showThreshold > 0 && !mIsDialogActive && needToShow && timeRunning > showThreshold) {
						// Interrupting our own thread does not stop it here. The popup below is
						// still shown, and the next sleep throws, which ends the loop.
						stopRatingThread();
					    showStartPopupImpl();
					}
			        // check if reminder popup should be shown
			        else {
				        boolean needToRemind = prefs.getBoolean("spNeedToRemind", false);
		    			// Both reminder branches compare the same total, which the rating popup
		    			// listener reset to 0. They open the start popup again.
		    			if (showThreshold > 0 && !mIsDialogActive && needToRemind && timeRunning > remindThresholdMs) {
							stopRatingThread();
		    			    showStartPopupImpl();
		    			}
		    			else {
					        boolean needToRemindAfterSkip = prefs.getBoolean("spNeedToRemindAfterSkip", false);
			    			if (showThreshold > 0 && !mIsDialogActive && needToRemindAfterSkip && timeRunning > skipThresholdMs) {
								stopRatingThread();
			    			    showStartPopupImpl();
			    			}
		    			}
			        }
			    }
			} catch(Exception ex) {
				// interrupted or failed, the thread ends
			}
		}
	};

	/**
	 * Any button on the start popup clears spNeedToShow and restarts the time count from 0.
	 */
	private final DialogInterface.OnClickListener startPopupListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// mark that popup has been shown
			if (prefs != null) {
				Editor ed = prefs.edit();
				ed.putBoolean("spNeedToShow", false);
		    	ed.putLong("spTimeRunningStart", 0);
				ed.commit();
			}
			
			mIsDialogActive = false;
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismissDialog(dialog);
					showRatingPopupImpl();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dismissDialog(dialog);
					showCancelPopupImpl();
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					break;
			}

			trackEvent(RatingPopupType.Start, which);
		}
	};
	
	/**
	 * Any button on the rating popup clears both reminder flags and the time count. Negative and
	 * neutral then set one flag again and restart the loop, so the reminder is counted from zero.
	 */
	private final DialogInterface.OnClickListener ratingPopupListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// mark that popup has been shown
			if (prefs != null) {
				Editor ed = prefs.edit();
				ed.putBoolean("spNeedToRemind", false);
				ed.putBoolean("spNeedToRemindAfterSkip", false);
		    	ed.putLong("spTimeRunningStart", 0);
				ed.commit();
			}
			
			mIsDialogActive = false;
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismissDialog(dialog);
					launchRateTheApp();
			    	stopRatingThread();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// start reminder, raise flag that initial popup has been skipped
					if (prefs != null) {
						Editor ed = prefs.edit();
						ed.putBoolean("spNeedToRemindAfterSkip", true);
						ed.commit();
					}
					
					dismissDialog(dialog);
					startRatingThread();
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					if (prefs != null) {
						Editor ed = prefs.edit();
						ed.putBoolean("spNeedToRemind", true);
						ed.commit();
					}
					
					// start reminder
					dismissDialog(dialog);
					startRatingThread();
					break;
			}

			trackEvent(RatingPopupType.Rating, which);
		}
	};

	/**
	 * Either button turns rating off for good (spRatingDisabled), until resetRatingState runs on a
	 * version upgrade or through setDisabled.
	 */
	private final DialogInterface.OnClickListener cancelPopupListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			mIsDialogActive = false;

			// mark that remind popup has been disabled
			if (prefs != null) {
				Editor ed = prefs.edit();
				ed.putBoolean("spRatingDisabled", true);				
				ed.commit();
			}

			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dismissDialog(dialog);
					if (mCtx != null) {
						try {
							launchMailFeedbackImpl();
						} catch (Exception ex) {
							// feedback mail could not be launched
						}
					}					
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dismissDialog(dialog);
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					break;
			}

			trackEvent(RatingPopupType.Cancel, which);
		}
	};
	
	/**
	 * Stores persistent rating settings, threshold values ...
	 * CAN BE NULL !!!
	 */
	private SharedPreferences prefs;	
	
	/**
	 * The context must be non-null; it is dereferenced right away.
	 */
	public P4PPopupRatingManager(Activity context) {
		// init android context
		mCtx = context;

		prefs = mCtx.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
	}
	
	/**
	 * Restores first-run state: popup pending, count at 0, no reminders. It leaves spRatingActive
	 * unchanged.
	 */
	private void resetRatingState() {
		if (prefs == null) {
			return;
		}
    	
		Editor ed = prefs.edit();
		ed.putBoolean("spRatingDisabled", false);
    	ed.putLong("spTimeRunningStart", 0);
    	ed.putBoolean("spNeedToShow", true);
    	ed.putBoolean("spNeedToRemindAfterSkip", false);
    	ed.putBoolean("spNeedToRemind", false);
		ed.commit();		
	}
	
	/**
	 * Null until init has been called.
	 */
	public static P4PPopupRatingManager get() {
		return mInstance;
	}

	/**
	 * Init rating and handles application start
	 * @param activity Android activity, eg. splash screen, main menu ...
	 * @param implementation - platform specific input 
	 */
	public static void init(Activity activity, P4PPopupRatingManager implementation) {
		// init generic android rating instance
		mInstance = implementation;

		// handle start
		if (mInstance != null) {
			mInstance.onApplicationResume(activity);
		}
	}

	protected Activity getActivity() {
		return this.mCtx;
	}

	/**
	 * Called by platform when app goes to background
	 * @param ctx Android activity
	 */
	public void onApplicationPause(Activity ctx) {
		// stop rating thread in case active
		stopRatingThread();

		// raise paused flag
		mAppIsRunning = false;
	}

	/**
	 * Called by platform when app goes to foreground
	 * @param ctx Android activity
	 */
	public void onApplicationResume(Activity ctx) {
		// raise foreground flag
		mAppIsRunning = true;

		long appStartTime = System.currentTimeMillis();
		
		// A popup shown in a finished or destroyed activity is gone, so it no longer counts as active.
		if (mDialogCtx != null && mDialogCtx != ctx && (mDialogCtx.isFinishing() || mDialogCtx.isDestroyed())) {
			mIsDialogActive = false;
			mDialogCtx = null;
		}

		// With a null activity the method returns after marking the app as running, and starts no
		// thread.
		mCtx = ctx;
		if (mCtx == null) {
			return;
		}
				
		prefs = mCtx.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		if (prefs != null) {
			// Stored thresholds replace the defaults and any set* values not yet persisted.
			showThresholdMs = prefs.getInt("spSowTime", 10*60*1000);
			remindThresholdMs = prefs.getInt("spRemindTime", 10*60*1000);
			skipThresholdMs = prefs.getInt("spSkipTime", 10*60*1000);
		}
		
		// reset previous state in case app version has been changed
		if (prefs != null) {
			// The default of -1 is below any real version code, so the first launch also writes
			// the version and resets state. Only a higher version resets; a downgrade does not.
			int previousAppVersion = prefs.getInt("spAppVersion", -1);
			int currentAppVersion = C.get.getAppVersionCode(mCtx);
			
			// reset rating state in case app version has been changed
			if (previousAppVersion < currentAppVersion) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("spAppVersion", currentAppVersion).commit();
				
		    	resetRatingState();				
			}
		}
		
		// check if rating is enabled
		boolean isActive = 
				prefs.getBoolean("spRatingActive", true) 
				&& !prefs.getBoolean("spRatingDisabled", false) 
				&& (prefs.getBoolean("spNeedToShow", true) || prefs.getBoolean("spNeedToRemind", false) || prefs.getBoolean("spNeedToRemindAfterSkip", false)); 
		
		// Runs only while rating is on, not disabled, and at least one popup is still pending.
		if (isActive) {
			// start rating thread
			startRatingThread();
		}		
	}

	/**
	 * Disables rating for values greater than 0
	 * @param disabledStr integer value as string
	 */
	public void setDisabled(String disabledStr)
	{
        if (disabledStr == null || disabledStr.isEmpty()) {
            return;
        }

        // Integer.parseInt throws NumberFormatException on non-numeric input. "1" disables and "0"
        // enables. Disabling also resets state, so enabling later starts the flow over.
        boolean disabled = (Integer.parseInt(disabledStr) > 0);
        if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("spRatingActive", !disabled).commit();
		}
		
        if (disabled) {
        	resetRatingState();
		}
	}

	/**
	 * Updates the remind threshold time
	 * @param showTimeStr is threshold time in minutes
	 */
	public void setRemindThresholdTime(String showTimeStr)
	{
		if (showTimeStr == null || showTimeStr.isEmpty()) {
            return;
        }
		
		// Minutes to ms: "10" gives 600000. Values above 35791 minutes overflow the int.
		remindThresholdMs = Integer.parseInt(showTimeStr) * 60 * 1000;
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			editor.putInt("spRemindTime", remindThresholdMs).commit();
		}
		
	}

	/**
	 * Updates the show threshold time
	 * @param showTimeStr is threshold time in minutes
	 */
	public void setShowThresholdTime(String showTimeStr)
	{
		if (showTimeStr == null || showTimeStr.isEmpty()) {
            return;
        }
		
		// A value of "0" stores 0, which stops every popup in the loop.
		showThresholdMs = Integer.parseInt(showTimeStr) * 60 * 1000;
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			editor.putInt("spSowTime", showThresholdMs).commit();
		}
		
	}

	/**
	 * Updates the skip threshold time
	 * @param showTimeStr is threshold time in minutes
	 */
	public void setSkipThresholdTime(String showTimeStr)
	{
		if (showTimeStr == null || showTimeStr.isEmpty()) {
            return;
        }
		
		// Minutes to ms, as in setRemindThresholdTime.
		skipThresholdMs = Integer.parseInt(showTimeStr) * 60 * 1000;
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			editor.putInt("spSkipTime", skipThresholdMs).commit();
		}
		
	}
	
	protected enum RatingPopupType {
		/* Popup asking the user if he wants to rate the app */
		Start,

		/* Popup for actually rating the app */
		Rating,

		/* Popup asking the user's reason for not wanting to rate the app */
		Cancel
	}

	protected abstract void launchMailFeedbackImpl();
	
	protected void trackEvent(RatingPopupType type, int action) {
		
	}
		
	// *********************************************************
	// Rating generic UI impl
	// *********************************************************
	protected void showCancelPopupImpl()
	{
		if (mCtx == null) {
			return;
		}

		// May be called from the rating thread, so the dialog is built on the UI thread.
		mCtx.runOnUiThread(new Runnable() { 
		    @Override
		    public void run() { 
				AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
				builder.setTitle(R.string.ratingDialog3Title);            
				builder.setMessage(R.string.ratingDialog3Msg);        
	
				builder.setPositiveButton(R.string.ratingDialog3Yes, cancelPopupListener);        
				builder.setNegativeButton(R.string.ratingDialog3No, cancelPopupListener);
				
				// disabled, prevent dismissing
				builder.setCancelable(false);
				
				AlertDialog dialog = builder.create(); 
				dialog.show();            		
		    }
		});
		// Set before the posted Runnable runs, so the loop sees the dialog as active at once.
		mIsDialogActive = true;
		mDialogCtx = mCtx;
	}	
	
	protected void showRatingPopupImpl()
	{
		if (mCtx == null) {
			return;
		}
		
        mCtx.runOnUiThread(new Runnable() {
		    @Override
		    public void run() { 
				AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
				builder.setTitle(R.string.ratingDialog2Title);
				builder.setMessage(R.string.ratingDialog2Msg);
	
				builder.setPositiveButton(R.string.ratingDialogRateBtnLabel, ratingPopupListener);
				builder.setNegativeButton(R.string.ratingDialogNoBtnLabel, ratingPopupListener);
				builder.setNeutralButton(R.string.ratingDialogRemindBtnLabel, ratingPopupListener);
				
				// disabled, prevent dismissing
				builder.setCancelable(false);
				
				AlertDialog dialog = builder.create();
				dialog.show();
		    }
		});
		mIsDialogActive = true;
		mDialogCtx = mCtx;
	}	
	
	protected void showStartPopupImpl()
	{
		if (mCtx == null) {
			return;
		}
		
        mCtx.runOnUiThread(new Runnable() { 
		    @Override
		    public void run() { 
				AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
				builder.setMessage(R.string.ratingDialog1Title);

				builder.setPositiveButton(R.string.ratingDialog1Yes, startPopupListener);
				builder.setNegativeButton(R.string.ratingDialog1No, startPopupListener);
				
				// disabled, prevent dismissing
				builder.setCancelable(false);
				
				AlertDialog dialog = builder.create();
				dialog.show();            		
		    }
		});        
		mIsDialogActive = true;
		mDialogCtx = mCtx;
	}	


	/**
	 * Stops any earlier thread first, so at most one loop runs per instance.
	 */
	private void startRatingThread() 
	{
		stopRatingThread();
		try {
			this.ratingThread = new Thread(this.ratingRunnable);
			this.ratingThread.start();		
		} catch (Exception ex) {
			// thread could not be started
		}
	}
	
	private void stopRatingThread()
	{
		if (this.ratingThread == null) {
			return;
		}
		
		try {
			// Only sends the interrupt. The loop ends at its next sleep.
			this.ratingThread.interrupt();
			this.ratingThread = null;
		} catch (Exception ex) {
			// thread could not be interrupted
		}
	}	
	
	
	/**
	 * Each store tries an app-scheme URI first, then falls back to the web page. If that also
	 * fails, nothing is shown.
	 */
	private void launchRateTheApp() 
	{
		// check if this build was created for Amazon Kindle devices
		if (App.get().AMAZON_KINDLE()) {
			// open Amazon Appstore dialog
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + mCtx.getPackageName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mCtx.startActivity(intent);
			}
			catch (Exception ex) {
				// failed to open market				
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + mCtx.getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);					
					mCtx.startActivity(intent);
				} catch (Exception ex2) {
					// no store could be opened
				}				
			}
		}
		// for others, generate Google Play store dialog
		else {
			try {
			    Uri uri = Uri.parse("market://details?id=" + mCtx.getPackageName());
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			    try {
			        mCtx.startActivity(intent);
			    }
			    catch (ActivityNotFoundException ex) {
			    	// failed to open market, fall back to the web store
					mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mCtx.getPackageName())));
			    }
			}
			catch (Exception ex) {
				// no store could be opened
			}
		}
	}	
		
	
	/**
	 * Dialogs are built with setCancelable(false), so they close only through these calls.
	 */
	private void dismissDialog(DialogInterface dialog) 
	{
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
	}	
}
