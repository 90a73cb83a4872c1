/*
 * Shows the splash layout for at least 1.5 seconds and then routes the user. If the user id saved
 * in the default shared preferences resolves to a stored user, it updates several database tables,
 * starts the background services and opens the dashboard; otherwise it opens the login screen.
 * onStart schedules a delayed message on a SplashHandler and onStop cancels it, so routing happens
 * only while the activity is visible. The start time is saved through StateFragment, so recreating
 * the activity does not restart the wait.
 */
package com.torritix.myetraining.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.service.ChallengeUploadService;
import com.torritix.myetraining.service.CheckCouponService;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.CourseMapUploadService;
import com.torritix.myetraining.service.EventUploadService;
import com.torritix.myetraining.service.HistoryUploadService;
import com.torritix.myetraining.service.NotificationService;
import com.torritix.myetraining.service.ProgramUploadService;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.service.StatisticsService;
import com.torritix.myetraining.service.SynchronizeSettingsService;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.torritix.myetraining.v2.login.LoginControllerActivity;

import java.lang.ref.WeakReference;

public class SplashActivity extends FragmentActivity {

	//*********************
	//* Static attributes *
	//*********************

	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SplashActivity.class);
	
	private static class Keys {
		/**
		 * The key is built by the class-scoped KeyCreator and names the start time inside the
		 * bundle kept by StateFragment.
		 */
		static final String START_TIME = KEY_CREATOR.key("START_TIME");
	}
	
	/**
	 * This is the minimum splash time in milliseconds, measured against
	 * SystemClock.uptimeMillis().
	 */
	private static final long TIMEOUT_MILLIS = 1500;
	
	//**********************
	//* Instance attributes *
	//**********************

	private long startTime;
	
	/**
	 * onStart and onStop share this handler. A queued message on it is what triggers goAhead, and
	 * removing that message in onStop cancels routing.
	 */
	private final Handler splashHandler = new SplashHandler(this);

	private UserHelper userHelper;

	//*******************
	//* Convenient methods *
	//*******************

	private void goAhead() {
		User user = null;
		Intent intent;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A default of 0 stands for "no saved id". The login screen is chosen only when getUser
		// returns null for the id it is given.
		long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);
		user = userHelper.getUser(userId);
		if(user!=null)
		{
			DatabaseFacade facade = DatabaseFacade.getInstance(this);
			facade.updateTrainerTable(user);
			facade.updateFailedTransactionTable(user);
			facade.updateChallengeTable(user);
			// All service starts share one try block. A Throwable from any of them skips the
			// remaining starts, but the trace is printed and the dashboard still opens.
			try{
				startService(new Intent(this, CheckCouponService.class));
				startService(new Intent(this, CheckLicenseService.class));
				startService(new Intent(this, StatisticsService.class));
				startService(new Intent(this, HistoryUploadService.class));
				startService(new Intent(this, NotificationService.class));
				startService(new Intent(this, RealVideoDownloadService.class));
				startService(new Intent(this, ProgramUploadService.class));
				startService(new Intent(this, CourseMapUploadService.class));
				// BadgeService is started twice with two different actions, so the service
				// receives two separate intents.
				Intent i = new Intent(this, BadgeService.class);
				i.setAction(Constants.Actions.ALIGN_BADGES);
				startService(i);
				i = new Intent(this, BadgeService.class);
				i.setAction(Constants.Actions.ALIGN_GENERAL_HISTORY_STATS);
				startService(i);
				startService(new Intent(this, EventUploadService.class));
				startService(new Intent(this, SynchronizeSettingsService.class));
				i = new Intent(this, ChallengeUploadService.class);
				i.setAction(Constants.Actions.ALIGN_CHALLENGES);
				startService(i);
			}catch(Throwable e)
			{
				e.printStackTrace();
			}
			Utils.getInstance(this).cleanHistoryFiles();
			intent = new Intent(this, DashboardControllerActivity.class);
		}else
		{
			intent = new Intent(this, LoginControllerActivity.class);
		}
		startActivity(intent);
		// Finishing here removes the splash from the back stack, so Back from the next screen does
		// not return to it.
		finish();
	}
	

	/**
	 * The nested class is static and holds only a weak reference, so a queued message does not
	 * keep the activity alive. A message that arrives after the activity has been collected is
	 * dropped.
	 */
	private static class SplashHandler extends Handler {
		
		private static final int WHAT_GO_AHEAD = 0;

		private final WeakReference<SplashActivity> reference;

		SplashHandler(SplashActivity pActivity) {
			reference = new WeakReference<SplashActivity>(pActivity);
		}

		@Override
		public void handleMessage(Message pMessage) {
			SplashActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (pMessage.what) {
			case WHAT_GO_AHEAD:
				activity.goAhead();
				break;
			}
		}
	}

	//**********************************
	//* Activity lifecycle listener(s) *
	//**********************************

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// Restores any saved start time before onStart runs, so the time already spent on the
		// splash carries over when the activity is recreated.
		Bundle arguments = StateFragment.getState(this);
		Utils.getInstance(this).setOrientation(this);
		setContentView(R.layout.activity_splash);
		userHelper = UserHelper.getInstance(this);
		if (arguments != null) {
			startTime = arguments.getLong(Keys.START_TIME);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A value of 0 means nothing was restored, so the wait starts now.
		if (startTime == 0) {
			startTime = SystemClock.uptimeMillis();
		}
		long now = SystemClock.uptimeMillis();
		long delta = now - startTime;
		// Example: with startTime 1000 and now 1600, delta is 600 and the message is sent after a
		// delay of 900 ms. Once delta reaches 1500, the message is sent at once.
		if (delta >= TIMEOUT_MILLIS) {
			splashHandler.sendEmptyMessage(SplashHandler.WHAT_GO_AHEAD);
		} else {
			long delay = (TIMEOUT_MILLIS - delta);
			splashHandler.sendEmptyMessageDelayed(SplashHandler.WHAT_GO_AHEAD, delay);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The message is removed so goAhead does not fire while the activity is in the background.
		// onStart reschedules it with only the remaining time, because startTime is kept.
		splashHandler.removeMessages(SplashHandler.WHAT_GO_AHEAD);
	}

	@Override
	protected void onSaveInstanceState(Bundle pOutState) {
		super.onSaveInstanceState(pOutState);
		Bundle arguments = new Bundle();
		arguments.putLong(Keys.START_TIME, startTime);
		StateFragment.saveState(arguments, this);
	}

}
