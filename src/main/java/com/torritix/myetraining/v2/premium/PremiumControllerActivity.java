/*
 * Hosts the premium-subscription screens. It loads the user's subscription through retained task
 * fragments and, depending on the result, shows either a management screen or a purchase screen in
 * the single content slot tagged MAIN. Screens raise numbered events through handleEvent, and the
 * matcher turns them into navigation, link/unlink, coupon, QR-scan and purchase actions. Task
 * fragments report back through the callback interfaces implemented here. After a purchase, a
 * consumed coupon or IAB recovery, the subscription is loaded again. Four fields survive
 * recreation through StateFragment, and broadcast receivers live only between onResume and
 * onPause.
 */
package com.torritix.myetraining.v2.premium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.network.ws.WsUtils;
import com.torritix.myetraining.service.CheckLicenseService;
import com.torritix.myetraining.service.IabConsumeService;
import com.torritix.myetraining.task.ConsumeCouponTaskFragment;
import com.torritix.myetraining.task.GetLastExpiredSubscriptionTaskFragment;
import com.torritix.myetraining.task.GetSubscriptionTaskFragment;
import com.torritix.myetraining.task.IabPurchaseSubscriptionTaskFragment;
import com.torritix.myetraining.task.SubscriptionLinkTaskFragment;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.LocaleHelper;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.BadgeNotificationReceiver;
import com.torritix.myetraining.v2.EventController;
import com.torritix.myetraining.v2.LicenseExpirationReceiver;
import com.torritix.myetraining.v2.dialog.PremiumDialogFactory;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v3.ChallengeNotificationReceiver;
import com.torritix.myetraining.v3.challenge.ChallengeControllerActivity;
import com.torritix.myetraining.v3.challenge.ChallengeNotificationFragment;
import com.torritix.myetraining.v3.premium.SubscriptionWaitOverlayFragment;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PremiumControllerActivity extends FragmentActivity implements PremiumController, NavigationDrawerFragment.NavigationDrawerCallbacks, GetSubscriptionTaskFragment.GetSubscriptionCallbacks, IabPurchaseSubscriptionTaskFragment.Callbacks, SubscriptionLinkTaskFragment.Callbacks, ConsumeCouponTaskFragment.Callbacks, ChallengeNotificationFragment.Callbacks, GetLastExpiredSubscriptionTaskFragment.GetLastExpiredSubscriptionCallbacks, PremiumDialogFactory.SelectSubscriptionTypeCallbacks {

	/**
	 * Derives the extra, state-key and fragment-tag strings used below, all scoped to this class.
	 */
	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PremiumControllerActivity.class);

	public static final String EXTRA_OPEN_PURCHASE = KEY_CREATOR.extra("OPEN_PURCHASE");
	/**
	 * Boolean intent extra read in onStart; when true, the initial subscription load is skipped
	 * and the coupon screen is opened instead.
	 */
	public static final String EXTRA_OPEN_COUPON = KEY_CREATOR.extra("OPEN_COUPON");

	/**
	 * Back stack name shared by every transaction that pushes a screen or help page; onBackPressed
	 * decides by entry count, not by this name.
	 */
	private static final String BACKSTACK = PremiumControllerActivity.class.getName() + ".backstack";

	/**
	 * Request code that onRequestPermissionsResult matches before opening the QR scanner.
	 */
	private static final int REQUEST_ID_CAMERA_PERMISSION = 1004;

	/**
	 * Loaded in onCreate from the id in default shared preferences, then reloaded from the
	 * database in onRestart, after a purchase flow ends and when enabled functions are updated.
	 */
	private User user;
	/**
	 * Maps event ids to handlers; filled once by initializeMatcher during onCreate and fed by
	 * handleEvent.
	 */
	private final EventController.Matcher matcher = new EventController.Matcher();

	private NavigationDrawerFragment navigationDrawer;

	/**
	 * The task fragments are found or created by attachRetainedFragments; only this one lives in
	 * the platform FragmentManager, the rest in the support one.
	 */
	private IabPurchaseSubscriptionTaskFragment iabPurchaseSubscriptionTask;
	private GetSubscriptionTaskFragment getSubscriptionTask;
	private SubscriptionLinkTaskFragment subscriptionLinkTask;
	private ConsumeCouponTaskFragment consumeCouponTask;
	private GetLastExpiredSubscriptionTaskFragment getLastExpiredSubscriptionTask;

	/**
	 * Last loaded subscription, null until a load succeeds or a failed transaction yields one;
	 * while it is non-null, onStart does not start another load.
	 */
	private Subscription subscription;
	/**
	 * Starts true, so the first load result replaces the content and clears the back stack.
	 * onSubscriptionUpdated sets it false, and it is set true again before reloads triggered by a
	 * purchase or coupon.
	 */
	private boolean isRefreshingAfterWsOperation = true;

	private BadgeNotificationReceiver badgeReceiver;
	private LicenseExpirationReceiver licenseExpirationReceiver;
	private ChallengeNotificationReceiver challengeNotificationReceiver;

	/**
	 * True between onIabPurchaseFlowStarted and the end of the flow or of IAB recovery; while
	 * true, back at the root screen does nothing.
	 */
	private boolean isPurchaseFlowInProgress;

	/**
	 * Code read by the QR scanner (event 10), handed out by getCouponCodeFromQrCode; cleared when
	 * the coupon screen is opened afresh, a coupon is submitted or a scan is cancelled.
	 */
	private String couponCodeFromQrCode;

	/**
	 * Registers one handler per event id from 0 to 11 in a single chained call; the ids must match
	 * those the screens send through handleEvent.
	 */
	private void initializeMatcher() {
		matcher.add(0, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				// Events 0 and 7 both just perform back navigation.
				onBackPressed();
			}
		}).add(6, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				// Event 6 picks the help page that matches the current MAIN screen, falling back
				// to the management help for any other screen.
				Fragment fragment = getContent(Fragment.class);

				Fragment help;
				if (fragment instanceof PurchaseSubscriptionFragment) {
					help = HelpPurchaseSubscriptionFragment.newInstance();
				} else if (fragment instanceof CouponFragment) {
					help = CouponHelpFragment.newInstance();
				} else {
					help = HelpSubscriptionManagementFragment.newInstance();
				}

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Help is added on top rather than replacing, under its own tag, so MAIN still
				// names the underlying screen and back removes only the help page.
				ft.add(R.id.content_frame, help, Tags.HELP).addToBackStack(BACKSTACK);
				ft.commit();
			}

		}).add(7, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				onBackPressed();
			}
		}).add(1, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				onPurchaseButtonPressed();
			}
		}).add(2, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				// Event 2 opens the coupon screen fresh, so any code scanned earlier is dropped
				// first.
				couponCodeFromQrCode = null;
				CouponFragment c = CouponFragment.newInstance();
				changeContent(c);
			}
		}).add(3, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				// Event 3 asks the link task to add an email with action 0; an empty or missing
				// email is ignored.
				String email = data.getString(PremiumController.Keys.EMAIL);
				if (!TextUtils.isEmpty(email)) {

					// Linking the signed-in user's own address does nothing.
					if (email.equals(user.getUsername()))
						return;

					Bundle args = new Bundle();
					args.putInt(SubscriptionLinkTaskFragment.Keys.ACTION, 0);
					args.putString(SubscriptionLinkTaskFragment.Keys.LINKED_EMAIL, email);
					args.putParcelable(SubscriptionLinkTaskFragment.Keys.USER, user);
					subscriptionLinkTask.execute(args);
				}
			}
		}).add(4, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				// Event 4 removes a link. For the user's own username it sends action 2 without an
				// email; for any other address it sends action 1 plus that address.
				String email = data.getString(PremiumController.Keys.EMAIL);

				if (!TextUtils.isEmpty(email)) {
					Bundle args = new Bundle();

					if (email.equals(user.getUsername())) {
						args.putInt(SubscriptionLinkTaskFragment.Keys.ACTION, 2);
					} else {
						args.putInt(SubscriptionLinkTaskFragment.Keys.ACTION, 1);
						args.putString(SubscriptionLinkTaskFragment.Keys.LINKED_EMAIL, email);
					}
					args.putParcelable(SubscriptionLinkTaskFragment.Keys.USER, user);
					subscriptionLinkTask.execute(args);
				}
			}
		}).add(5, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				couponCodeFromQrCode = null;
				// Event 5 submits the coupon code as found in the bundle, even if it is null,
				// together with the current user.
				String code = data.getString(PremiumController.Keys.COUPON_CODE);

				Bundle args = new Bundle();
				args.putString(ConsumeCouponTaskFragment.Keys.CODE, code);
				args.putParcelable(ConsumeCouponTaskFragment.Keys.USER, user);
				consumeCouponTask.execute(args);
			}
		}).add(8, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				Utils utils = Utils.getInstance(PremiumControllerActivity.this);
				// Event 8 only asks for the camera permission when it is missing and stops there;
				// the scanner is then opened by onRequestPermissionsResult once the permission is
				// granted.
				if (!utils.hasPermissions(Constants.Permissions.CAMERA.qualifiedName())) {
					ActivityCompat.requestPermissions(PremiumControllerActivity.this, new String[] {
							Constants.Permissions.CAMERA.qualifiedName()
					}, REQUEST_ID_CAMERA_PERMISSION);
					return;
				}

				QrCodeScanFragment q = QrCodeScanFragment.newInstance();
				changeContent(q);
			}
		}).add(9, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				// Event 9 cancels a scan: no code is kept and the previous screen returns.
				couponCodeFromQrCode = null;
				onBackPressed();
			}
		}).add(10, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				// Event 10 stores the scanned code before popping back, so the restored screen can
				// read it through getCouponCodeFromQrCode.
				couponCodeFromQrCode = data.getString(PremiumController.Keys.COUPON_CODE);
				onBackPressed();
			}
		}).add(11, new EventController.Handler() {

			@Override
			public void handle(Bundle data) {
				// Event 11 starts the recovery service; its start and end come back as broadcasts
				// to IabRecoveryReceiver.
				Logging.debug("Launching IAB recovery service…");
				Intent i = new Intent(PremiumControllerActivity.this, IabConsumeService.class);
				startService(i);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The scanner opens only for this request code with granted results; a denial leaves the
		// current screen as it is.
		if (requestCode == REQUEST_ID_CAMERA_PERMISSION && Utils.getInstance(this).checkPermissionResults(grantResults)) {
			// Runs the fragment change as a later main-thread message rather than inside the
			// permission callback itself.
			android.os.Handler h = new android.os.Handler(getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {
					QrCodeScanFragment q = QrCodeScanFragment.newInstance();
					changeContent(q);
				}
			});
		}
	}

	/**
	 * Each task fragment is looked up by tag first, so an instance kept across recreation is
	 * reused together with any pending work; only when none exists is a new headless one added.
	 */
	private void attachRetainedFragments() {
		android.app.FragmentManager fragmentManager = getFragmentManager();
		FragmentManager supportFragmentManager = getSupportFragmentManager();

		getSubscriptionTask = (GetSubscriptionTaskFragment) supportFragmentManager.findFragmentByTag(Tags.LOAD_SUBSCRIPTION_TASK);
		if (getSubscriptionTask == null) {
			getSubscriptionTask = new GetSubscriptionTaskFragment();
			supportFragmentManager.beginTransaction().add(getSubscriptionTask, Tags.LOAD_SUBSCRIPTION_TASK).commit();
		}

		subscriptionLinkTask = (SubscriptionLinkTaskFragment) supportFragmentManager.findFragmentByTag(Tags.SUBSCRIPTION_LINK_TASK);
		if (subscriptionLinkTask == null) {
			subscriptionLinkTask = new SubscriptionLinkTaskFragment();
			supportFragmentManager.beginTransaction().add(subscriptionLinkTask, Tags.SUBSCRIPTION_LINK_TASK).commit();
		}

		// This task is registered with the platform FragmentManager, so it must be looked up there
		// as well; the support manager would not find it.
		iabPurchaseSubscriptionTask = (IabPurchaseSubscriptionTaskFragment) fragmentManager.findFragmentByTag(Tags.IAB_PURCHASE_SUBSCRIPTION_TASK);
		if (iabPurchaseSubscriptionTask == null) {
			iabPurchaseSubscriptionTask = new IabPurchaseSubscriptionTaskFragment();
			fragmentManager.beginTransaction().add(iabPurchaseSubscriptionTask, Tags.IAB_PURCHASE_SUBSCRIPTION_TASK).commit();
		}

		consumeCouponTask = (ConsumeCouponTaskFragment) supportFragmentManager.findFragmentByTag(Tags.CONSUME_COUPON_TASK);
		if (consumeCouponTask == null) {
			consumeCouponTask = new ConsumeCouponTaskFragment();
			supportFragmentManager.beginTransaction().add(consumeCouponTask, Tags.CONSUME_COUPON_TASK).commit();
		}

		getLastExpiredSubscriptionTask = (GetLastExpiredSubscriptionTaskFragment) supportFragmentManager.findFragmentByTag(Tags.GET_LAST_SUBSCRIPTION_TASK);
		if (getLastExpiredSubscriptionTask == null) {
			getLastExpiredSubscriptionTask = new GetLastExpiredSubscriptionTaskFragment();
			supportFragmentManager.beginTransaction().add(getLastExpiredSubscriptionTask, Tags.GET_LAST_SUBSCRIPTION_TASK).commit();
		}
	}

	/**
	 * Returns the MAIN fragment only if it is an instance of clazz, otherwise null, which includes
	 * the case where no MAIN exists yet. Passing Fragment.class returns whatever MAIN holds.
	 */
	private <T> T getContent(Class<T> clazz) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(Tags.MAIN);
		if (clazz.isInstance(fragment))
			return clazz.cast(fragment);

		return null;
	}

	/**
	 * The first screen is added with no back stack entry and becomes the root; later screens
	 * replace it and push an entry. Any exception thrown by the transaction, such as a commit
	 * after state was saved, is dropped and the content stays as it was.
	 */
	private void changeContent(Fragment content) {
		try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment oldContent = fm.findFragmentByTag(Tags.MAIN);

			if (oldContent == null)
				ft.add(R.id.content_frame, content, Tags.MAIN);
			else
				ft.replace(R.id.content_frame, content, Tags.MAIN).addToBackStack(BACKSTACK);

			ft.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Forwards the progress indicator to whichever of the three main screens is current; help or
	 * scanner screens get nothing.
	 */
	private void showProgress() {
		Fragment fragment = getContent(Fragment.class);

		if (fragment instanceof CouponFragment) {
			((CouponFragment) (fragment)).showProgress();
		} else if (fragment instanceof PurchaseSubscriptionFragment) {
			((PurchaseSubscriptionFragment) (fragment)).showProgress();
		} else if (fragment instanceof SubscriptionManagementFragment) {
			((SubscriptionManagementFragment) (fragment)).showProgress();
		}
	}

	/**
	 * Mirror of showProgress, so every start or finish callback can call the pair without checking
	 * which screen is shown.
	 */
	private void hideProgress() {
		Fragment fragment = getContent(Fragment.class);

		if (fragment instanceof CouponFragment) {
			((CouponFragment) (fragment)).hideProgress();
		} else if (fragment instanceof PurchaseSubscriptionFragment) {
			((PurchaseSubscriptionFragment) (fragment)).hideProgress();
		} else if (fragment instanceof SubscriptionManagementFragment) {
			((SubscriptionManagementFragment) (fragment)).hideProgress();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The IAB task sees the result first, before super and the navigation drawer.
		iabPurchaseSubscriptionTask.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		navigationDrawer.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// Pops only when more than one entry exists. Otherwise the call is left to super, unless a
		// purchase flow is running, in which case back is ignored.
		if (fm.getBackStackEntryCount() > 1) {
			try {
				fm.popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!isPurchaseFlowInProgress) {
			super.onBackPressed();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context through LocaleHelper before the activity uses it, so resources
		// resolve for that locale.
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null on first creation; otherwise holds the bundle written in onSaveInstanceState.
		Bundle retained = StateFragment.getState(this);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		// When no user id is stored, 0 is used for the lookup.
		long userId = settings.getLong(Constants.SharedPreferences.USER_ID, 0);

		Utils.getInstance(this).setOrientation(this);
		setContentView(R.layout.v2_activity_premium_controller);

		user = UserHelper.getInstance(this).getUser(userId);

		navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Item 11 here is the same item that onSubscriptionUpdated marks as selected.
		navigationDrawer.setup(drawerLayout, R.id.navigation_drawer, R.id.content_frame, 11);

		// Restored before onStart runs, so a restored subscription stops onStart from loading
		// again.
		if (retained != null) {
			subscription = retained.getParcelable(Keys.SUBSCRIPTION);
			isPurchaseFlowInProgress = retained.getBoolean(Keys.IS_PURCHASE_FLOW_IN_PROGRESS);
			isRefreshingAfterWsOperation = retained.getBoolean(Keys.SUBSCRIPTION_LOADED_AFTER_PURCHASE);
			couponCodeFromQrCode = retained.getString(Keys.COUPON_CODE_FROM_QR_CODE);
		}
		// The matcher must be filled before onStart, which may fire event 2, and the tasks must be
		// attached before onStart calls them.
		initializeMatcher();
		attachRetainedFragments();

		// Receivers are only created here; registration happens in onResume.
		badgeReceiver = new BadgeNotificationReceiver(this);
		licenseExpirationReceiver = new LicenseExpirationReceiver(this);
		challengeNotificationReceiver = new ChallengeNotificationReceiver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent data = getIntent();
		boolean openCoupon = false;
		if (data != null) {
			openCoupon = data.getBooleanExtra(EXTRA_OPEN_COUPON, false);
		}

		// A load starts only when none is pending, no subscription is cached and the coupon screen
		// was not requested. For example, after a rotation with a load still running, isPending is
		// true and only the progress indicator is shown again on the new screen.
		if (!getSubscriptionTask.isPending() && subscription == null) {
			if (!openCoupon) {
				Bundle args = new Bundle();
				args.putParcelable(GetSubscriptionTaskFragment.Keys.USER, user);
				getSubscriptionTask.execute(args);
			}
		} else {
			if (getSubscriptionTask.isPending()) {
				showProgress();
			}
		}

		// Runs on every onStart while the launching intent still carries the extra.
		if (openCoupon) {
			handleEvent(PremiumController.Events.make(2));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each registration here has a matching unregister in onPause.
		badgeReceiver.register();
		licenseExpirationReceiver.register();
		challengeNotificationReceiver.register();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(conconiEnabledReceiver, new IntentFilter(CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED));
		lbm.registerReceiver(iabRecoveryListener, IabRecoveryReceiver.getIntentFilter());
	}

	@Override
	protected void onPause() {
		badgeReceiver.unregister();
		licenseExpirationReceiver.unregister();
		challengeNotificationReceiver.unregister();

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// Each unregister has its own try block, so a failure on the first does not skip the
		// second.
		try {
			lbm.unregisterReceiver(conconiEnabledReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			lbm.unregisterReceiver(iabRecoveryListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Rereads the user by id so that changes stored while the activity was stopped are picked
		// up.
		if (user != null)
			user = UserHelper.getInstance(this).getUser(user.getId());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written into StateFragment rather than outState and read back in onCreate;
		// isRefreshingAfterWsOperation is stored under the SUBSCRIPTION_LOADED_AFTER_PURCHASE key.
		Bundle retained = new Bundle();
		retained.putParcelable(Keys.SUBSCRIPTION, subscription);
		retained.putBoolean(Keys.IS_PURCHASE_FLOW_IN_PROGRESS, isPurchaseFlowInProgress);
		retained.putBoolean(Keys.SUBSCRIPTION_LOADED_AFTER_PURCHASE, isRefreshingAfterWsOperation);
		retained.putString(Keys.COUPON_CODE_FROM_QR_CODE, couponCodeFromQrCode);
		StateFragment.saveState(retained, this);
	}

	@Override
	public void onItemSelected(int position) {
		// Drawer choices are ignored while an IAB async operation runs; otherwise the drawer
		// navigates and this activity finishes.
		if (!iabPurchaseSubscriptionTask.isAsyncOperationInProgress()) {
			navigationDrawer.handleItemSelection(position, this);
			finish();
		}
	}

	@Override
	public void onSubscriptionLoadStarted() {
		showProgress();
	}

	@Override
	public void onSubscriptionUpdated(User user, Subscription subscription, WsException exception) {
		// Progress and any wait overlay are removed whether or not the load succeeded.
		hideProgress();

		if (isShowingWaitingOverlay()) {
			hideWaitingOverlay();
		}

		// On success the term date and licence code go into the user and are persisted. The drawer
		// is then refreshed with item 11 selected, the purchased-function check runs and the
		// management screen is shown.
		if (exception == null && subscription != null) {
			this.subscription = subscription;

			Date termDate = subscription.getTermDate();
			if (termDate != null) {
				user.setTermDate(termDate);
			} else {
				// With no term date, the user's term date is set to epoch millisecond 0 rather
				// than left unchanged.
				user.setTermDate(new Date(0));
			}
			user.setLicence(this.subscription.getCode());
			UserHelper.getInstance(this).updateUser(user);

			Fragment drawer = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
			if (drawer instanceof NavigationDrawerFragment) {
				NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) drawer;
				navigationDrawerFragment.refreshItems();
				navigationDrawerFragment.setSelectedItem(11);
			}

			CheckLicenseService.checkPurchasedFunctions(this);

			goToSubscriptionInfo();
		} else {
			// On an error or an empty result, a locally recorded failed transaction can still
			// provide a subscription; without one, the purchase screen is shown.
			this.subscription = checkSubscriptionFromFailedTransactions();
			if (this.subscription != null) {
				goToSubscriptionInfo();
			} else {
				goToPurchaseSubscriptionScreen();
			}
		}
		// Reset after either branch, so later navigation pushes screens instead of clearing the
		// stack.
		isRefreshingAfterWsOperation = false;
	}

	private void goToPurchaseSubscriptionScreen() {
		try {
			Fragment purchaseFragment = PurchaseSubscriptionFragment.newInstance();
			// During a refresh the stack is emptied and MAIN is replaced without a new entry, so
			// the result becomes the root; otherwise it is pushed like any other screen.
			if (isRefreshingAfterWsOperation) {
				clearBackstack();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.content_frame, purchaseFragment, Tags.MAIN).commit();
			} else {
				changeContent(purchaseFragment);
			}
		} catch (Exception e) {
		}
	}

	private void goToSubscriptionInfo() {
		try {
			Fragment subscriptionInfo = SubscriptionManagementFragment.newInstance();
			// Same stack rule as goToPurchaseSubscriptionScreen.
			if (isRefreshingAfterWsOperation) {
				clearBackstack();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.content_frame, subscriptionInfo, Tags.MAIN).commit();
			} else {
				changeContent(subscriptionInfo);
			}
		} catch (Exception e) {
		}
	}

	private void clearBackstack() {
		FragmentManager fm = getSupportFragmentManager();
		// The count is read once before the loop, and each immediate pop removes one entry
		// synchronously, so the loop ends with an empty stack.
		int stackSize = fm.getBackStackEntryCount();
		for (int x = 0; x < stackSize; ++x) {
			fm.popBackStackImmediate();
		}
	}

	private Subscription checkSubscriptionFromFailedTransactions() {
		// If a subscription can be rebuilt from a stored failed transaction, its code is saved to
		// the user as the licence.
		Subscription s = FailedTransactionHelper.getInstance(this).getSubscriptionFromFailedTransaction(user);
		if (s != null) {
			user.setLicence(s.getCode());
			UserHelper.getInstance(this).updateUser(user);
		}
		return s;
	}

	@Override
	public void onLicensePuchaseStarted() {
		showProgress();
	}

	@Override
	public void onLicensePurchaseNotified(boolean success) {
		hideProgress();

		if (success) {
			Logging.debug("Registrazione della licenza terminata con successo.");
		} else {
			Logging.warning("Impossibile registrare la licenza");
		}
		// Whether or not registration succeeded, the subscription is reloaded as a refresh so the
		// screen reflects the server state.
		isRefreshingAfterWsOperation = true;
		Bundle args = new Bundle();
		args.putParcelable(GetSubscriptionTaskFragment.Keys.USER, user);
		getSubscriptionTask.execute(args);
	}

	@Override
	public void onIabPurchaseFlowEnded(FailedTransaction failedTransaction, boolean success) {
		// The flag is cleared and the overlay removed first, so back works again whatever the
		// outcome.
		isPurchaseFlowInProgress = false;
		hideWaitingOverlay();

		UserHelper helper = UserHelper.getInstance(this);
		long userId = user.getId();
		// The user is reread from the database in both branches before anything else uses it.
		user = helper.getUser(userId);

		if (success) {
			user = helper.getUser(userId);

			try {
				Toast.makeText(this, R.string.message_app_unlocked, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
			isRefreshingAfterWsOperation = true;
			Bundle args = new Bundle();
			args.putParcelable(GetSubscriptionTaskFragment.Keys.USER, user);
			getSubscriptionTask.execute(args);
		} else {
			// On failure only the purchase screen's button is re-enabled; it was disabled in
			// onPurchaseButtonPressed.
			PurchaseSubscriptionFragment fragment = getContent(PurchaseSubscriptionFragment.class);

			if (fragment != null) {
				fragment.setPurchaseButtonEnabled(true);
			}
		}
	}

	@Override
	public void onIabPurchaseFlowStarted() {
		// Blocks back at the root screen and covers the content until onIabPurchaseFlowEnded or
		// the end of IAB recovery.
		isPurchaseFlowInProgress = true;
		showWaitingOverlay();
	}

	@Override
	public void onIabSetupEnded() {
		// The purchase button becomes usable once IAB setup has finished.
		PurchaseSubscriptionFragment fragment = getContent(PurchaseSubscriptionFragment.class);

		if (fragment != null) {
			fragment.setPurchaseButtonEnabled(true);
		}
	}

	@Override
	public void onLinkFailed(WsException exception) {
		try {
			Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLinkSuccessful(String email) {
		// Keeps the cached subscription's email list in step with the server, so getSubscription
		// and the screen agree.
		subscription.getLinkedEmails().add(email);

		SubscriptionManagementFragment fragment = getContent(SubscriptionManagementFragment.class);

		if (fragment != null) {
			fragment.onEmailAdded(email);
		}
	}

	@Override
	public void onUnlinkFailed(WsException exception) {
		try {
			Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onUnlinkSuccessful(String email) {
		// Mirror of onLinkSuccessful for removal.
		subscription.getLinkedEmails().remove(email);

		SubscriptionManagementFragment fragment = getContent(SubscriptionManagementFragment.class);

		if (fragment != null) {
			fragment.onEmailRemoved(email);
		}
	}

	@Override
	public User getCurrentUser() {
		return user;
	}

	@Override
	public String getCouponCodeFromQrCode() {
		return couponCodeFromQrCode;
	}

	@Override
	public boolean isIabSetupComplete() {
		return iabPurchaseSubscriptionTask.isSetupComplete();
	}

	@Override
	public boolean isIabAsyncOperationInProgress() {
		return iabPurchaseSubscriptionTask.isAsyncOperationInProgress();
	}

	@Override
	public Subscription getSubscription() {
		return subscription;
	}

	@Override
	public boolean canManageSubscription() {
		// True only when the user's username equals the subscription email. With no user the empty
		// string is compared; with no subscription it is compared with null, which gives false.
		String email = "";
		if (user != null) {
			email = user.getUsername();
		}
		return email.equals(subscription != null ? subscription.getEmail() : null);
	}

	@Override
	public void handleEvent(Bundle event) {
		// Every screen event enters here and runs the handler registered in initializeMatcher for
		// its id.
		matcher.process(event);
	}

	@Override
	public StateFragment getState() {
		return StateFragment.get(this);
	}

	@Override
	public void onCouponConsumeStarted() {
		showProgress();
	}

	@Override
	public void onCouponConsumed(WsFacade.CouponActivated couponActivated, WsException exception) {
		// Progress is hidden before either branch runs.
		hideProgress();

		if (exception != null) {
			try {
				// Error codes 1101, 1104 and 1107 to 1109 are mapped to localized messages; any
				// other code shows the server's own message.
				int code = exception.getErrorCode();
				String message = exception.getMessage();
				if (code == 1101) {
					message = getString(R.string.server_error_1101);
				} else if (code == 1104) {
					Date date = null;
					List<WsException.WsError> errors = exception.getErrors();
					if (errors != null) {
						// Only the first error whose field is endValidityDate is used. Its value
						// is parsed and shown in the device's date format, or "-" when there is no
						// such field or value.
						for (WsException.WsError error : errors) {
							if ("endValidityDate".equals(error.getField())) {
								String dateToParse = error.getValue();
								if (!TextUtils.isEmpty(dateToParse)) {
									date = WsUtils.getInstance().parseDate(dateToParse);
								}
								break;
							}
						}
					}

					DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
					String formattedDate = date != null ? dateFormat.format(date) : "-";
					message = getString(R.string.server_error_1104, formattedDate);
				} else if (code == 1107) {
					message = getString(R.string.server_error_1107);
				} else if (code == 1108) {
					message = getString(R.string.server_error_1108);
				} else if (code == 1109) {
					message = getString(R.string.server_error_1109);
				}
				showCouponConsumeMessage(message);
			} catch (Exception e) {
			}
		} else {
			try {
				String itemName;
				String message;

				// A null item name becomes an empty string, so the item and video messages never
				// show null.
				if (couponActivated.getItemName() != null)
					itemName = couponActivated.getItemName();
				else
					itemName = "";

				// The generic message stays when the type matches no branch or when a subscription
				// coupon has no positive term date. For example, type 2 with item name "X" gives
				// the item message with "X", and type 1 gives the video message.
				message = getString(R.string.message_coupon_consumed);
				int type = couponActivated.getType();
				// type 2 with the "LSABBMET" item is reported like a subscription coupon
				if (type == 0 || (type == 2 && "LSABBMET".equals(couponActivated.getItemName()))) {
					Date termDate = couponActivated.getTermDate();
					if (termDate != null && termDate.getTime() > 0) {
						message = getString(R.string.message_coupon_consumed_subscription, android.text.format.DateFormat.getDateFormat(this).format(termDate));
					}
				} else if (type == 2) {
					message = getString(R.string.message_coupon_consumed_item, itemName);
				} else if (type == 1) {
					message = getString(R.string.message_coupon_consumed_video, itemName);
				}
				showCouponConsumeMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only a successful consumption reloads the subscription, as a refresh that clears the
			// back stack.
			isRefreshingAfterWsOperation = true;
			Bundle args = new Bundle();
			args.putParcelable(GetSubscriptionTaskFragment.Keys.USER, user);
			getSubscriptionTask.execute(args);
		}
	}

	private void showCouponConsumeMessage(String message) {
		// The dialog is shown under a fixed tag through the support FragmentManager.
		PremiumDialogFactory.getInstance().newMessageDialogFragment(message)
				.show(getSupportFragmentManager(), Tags.COUPON_CONSUME_MESSAGE_DIALOG);
	}

	@Override
	public void onGoToReceivedChallengesSelected() {
		// Opens the received-challenges list in the challenge activity and closes this one.
		Intent intent = new Intent(this, ChallengeControllerActivity.class);
		intent.putExtra(ChallengeControllerActivity.EXTRA_OPEN_RECEIVED_CHALLENGES, true);
		startActivity(intent);
		finish();
	}

	private boolean isShowingWaitingOverlay() {
		// The overlay is tracked only by its tag, with no separate flag.
		return getSupportFragmentManager().findFragmentByTag(Tags.WAIT_OVERLAY) != null;
	}

	private void showWaitingOverlay() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = SubscriptionWaitOverlayFragment.newInstance();
		try {
			FragmentTransaction ft = fm.beginTransaction();
			// Added on top of the content in the same container and not put on the back stack, so
			// back does not remove it; only hideWaitingOverlay does.
			ft.add(R.id.content_frame, f, Tags.WAIT_OVERLAY);
			ft.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideWaitingOverlay() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(Tags.WAIT_OVERLAY);
			if (f != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(f);
				ft.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registered in onResume and unregistered in onPause together with the other local receivers.
	 */
	private IabRecoveryReceiver iabRecoveryListener = new IabRecoveryReceiver(this);

	private void onPurchaseButtonPressed() {
		// If the IAB task already reports a purchased subscription, only a message is shown.
		// Otherwise the purchase buttons on either screen are disabled and the last expired
		// subscription is fetched; onLastExpiredSubscriptionLoaded then starts the flow.
		if (iabPurchaseSubscriptionTask.hasPurchasedSubscription()) {
			Toast.makeText(this, R.string.message_already_purchased, Toast.LENGTH_LONG).show();
		} else {
			PurchaseSubscriptionFragment fragment = getContent(PurchaseSubscriptionFragment.class);
			if (fragment != null) {
				fragment.setPurchaseButtonEnabled(false);
			}

			SubscriptionManagementFragment fragment2 = getContent(SubscriptionManagementFragment.class);
			if (fragment2 != null) {
				fragment2.setPurchaseButtonEnabled(false);
			}

			Bundle args = new Bundle();
			args.putParcelable(GetLastExpiredSubscriptionTaskFragment.Keys.USER, user);
			getLastExpiredSubscriptionTask.execute(args);
		}
	}

	@Override
	public void onLastExpiredSubscriptionLoadStarted() {
		showProgress();
	}

	@Override
	public void onLastExpiredSubscriptionLoaded(User user, Subscription subscription, WsException exception) {
		hideProgress();

		// The exception is not examined: an error with no subscription leads, like a missing term
		// date, straight to purchase type 1.
		Date termDate = subscription != null ? subscription.getTermDate() : null;

		if (termDate == null) {
			startPurchaseFlow(1);
			return;
		}

		// For example, a term date 10 days ago gives a limit 20 days ahead, so the dialog is
		// shown; a term date 45 days ago gives a limit already past, so type 1 starts directly.
		Calendar calendar = Calendar.getInstance();
		Date today = calendar.getTime();

		calendar.setTime(termDate);
		calendar.add(Calendar.DAY_OF_YEAR, 30);

		// within 30 days after the last term date the user chooses the subscription type
		if (today.before(calendar.getTime())) {
			PremiumDialogFactory.getInstance().newSelectSubscriptionTypeDialogFragment()
					.show(getSupportFragmentManager(), Tags.SELECT_SUBSCRIPTION_TYPE_DIALOG);
		} else {
			startPurchaseFlow(1);
		}
	}

	private void startPurchaseFlow(int type) {
		// Type 0 passes false and every other value passes true.
		if (type == 0) {
			iabPurchaseSubscriptionTask.startPurchaseFlow(user, false);
		} else {
			iabPurchaseSubscriptionTask.startPurchaseFlow(user, true);
		}
	}

	@Override
	public void onSubscriptionTypeSelected(int type) {
		startPurchaseFlow(type);
	}

	/**
	 * When enabled functions change, the user is reloaded, the drawer is refreshed and any message
	 * in the broadcast is shown as a toast.
	 */
	private BroadcastReceiver conconiEnabledReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (CheckLicenseService.ACTION_ENABLED_FUNCTIONS_UPDATED.equals(action)) {
				user = UserHelper.getInstance(PremiumControllerActivity.this).getUser(user.getId());

				FragmentManager fm = getSupportFragmentManager();
				Fragment f = fm.findFragmentById(R.id.navigation_drawer);
				if (f instanceof NavigationDrawerFragment) {
					((NavigationDrawerFragment) f).refreshItems();
				}

				String message = intent.getStringExtra(Constants.Extras.MESSAGE);
				if (!TextUtils.isEmpty(message)) {
					try {
						Toast.makeText(PremiumControllerActivity.this, message, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Holds the activity only through a weak reference; once the activity has been collected,
	 * broadcasts are ignored.
	 */
	private static class IabRecoveryReceiver extends BroadcastReceiver {

		private final WeakReference<PremiumControllerActivity> ref;

		public IabRecoveryReceiver(PremiumControllerActivity activity) {
			ref = new WeakReference<PremiumControllerActivity>(activity);
		}

		/**
		 * Covers both recovery actions, so one registration receives start and end.
		 */
		static IntentFilter getIntentFilter() {
			IntentFilter filter = new IntentFilter(Constants.Actions.IAB_RECOVERY_ENDED);
			filter.addAction(Constants.Actions.IAB_RECOVERY_STARTED);

			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			PremiumControllerActivity activity = ref.get();
			if (activity == null)
				return;

			String action = null;
			if (intent != null) {
				action = intent.getAction();
			}

			if (Constants.Actions.IAB_RECOVERY_STARTED.equals(action)) {
				Logging.debug("IAB recovery service started");
			} else if (Constants.Actions.IAB_RECOVERY_ENDED.equals(action)) {
				activity.isPurchaseFlowInProgress = false;
				Logging.debug("IAB recovery service ended");
				Bundle args = new Bundle();
				args.putParcelable(GetSubscriptionTaskFragment.Keys.USER, activity.user);
				activity.getSubscriptionTask.execute(args);
			}
		}

	}

	/**
	 * Keys for the bundle kept in StateFragment between recreations.
	 */
	private static class Keys {
		static final String SUBSCRIPTION = KEY_CREATOR.key("SUBSCRIPTION");
		static final String IS_PURCHASE_FLOW_IN_PROGRESS = KEY_CREATOR.key("IS_PURCHASE_FLOW_IN_PROGRESS");
		static final String SUBSCRIPTION_LOADED_AFTER_PURCHASE = KEY_CREATOR.key("SUBSCRIPTION_LOADED_AFTER_PURCHASE");
		static final String COUPON_CODE_FROM_QR_CODE = KEY_CREATOR.key("COUPON_CODE_FROM_QR_CODE");
	}

	/**
	 * Fragment tags. MAIN marks the current screen for getContent and changeContent, and the task
	 * tags let attachRetainedFragments find existing instances.
	 */
	private static class Tags {
		static final String MAIN = KEY_CREATOR.tag("MAIN");
		static final String IAB_PURCHASE_SUBSCRIPTION_TASK = KEY_CREATOR.tag("IAB_PURCHASE_SUBSCRIPTION_TASK");
		static final String LOAD_SUBSCRIPTION_TASK = KEY_CREATOR.tag("LOAD_SUBSCRIPTION_TASK");
		static final String SUBSCRIPTION_LINK_TASK = KEY_CREATOR.tag("SUBSCRIPTION_LINK_TASK");
		static final String CONSUME_COUPON_TASK = KEY_CREATOR.tag("CONSUME_COUPON_TASK");
		static final String HELP = KEY_CREATOR.tag("HELP");
		static final String WAIT_OVERLAY = KEY_CREATOR.tag("WAIT_OVERLAY");
		static final String GET_LAST_SUBSCRIPTION_TASK = KEY_CREATOR.tag("GET_LAST_SUBSCRIPTION_TASK");
		static final String SELECT_SUBSCRIPTION_TYPE_DIALOG = KEY_CREATOR.tag("SELECT_SUBSCRIPTION_TYPE_DIALOG");
		static final String COUPON_CONSUME_MESSAGE_DIALOG = KEY_CREATOR.tag("COUPON_CONSUME_MESSAGE_DIALOG");
	}

}
