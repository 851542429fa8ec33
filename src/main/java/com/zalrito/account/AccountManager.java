package com.zalrito.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.regions.Regions;
import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.account.model.Subscription;
import com.zalrito.account.model.User;
import com.zalrito.account.sync.FASyncCallBack;
import com.zalrito.account.sync.SubscriptionsSyncCallBack;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.log.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides access to local Cognito datasets (synchronization is done via amazon backend)
 */
public class AccountManager implements SyncObserver {

	public static final String DATASET_ACCOUNT = "account";
	public static final String DATASET_SUBSCRIPTIONS = "subscriptions";
	public static final String DATASET_PLANES = "planes";
	public static final String DATASET_NAVIGATIONS = "navigations";

	private static final String KEY_SUBSCRIPTION = "subscription";
	private static final String KEY_USER = "user";

	/**
	 * SimpleDateFormat is not thread safe, and this shared instance is used from the main thread
	 * and from RefreshDatasetTask's background thread alike.
	 */
	private static final SimpleDateFormat DATE_FORMATER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Eager singleton built when the class loads, so FAApplication's shared context must already
	 * exist at first access.
	 */
	private static AccountManager instance = new AccountManager();

	public static AccountManager getInstance() {
		return instance;
	}

	private Context context;
	private CognitoCachingCredentialsProvider credentialsProvider;
	private CognitoSyncManager syncManager;
	private List<SyncObserver> syncObservers;

	private Subscription currentSubscrition;

	private PlaneStore planeStore;
	private NavigationStore navigationStore;

	private AccountManager() {

		this.context = FAApplication.getSharedContext();
		this.syncObservers = new ArrayList<SyncObserver>();

		// Starts with a default Subscription rather than null, so syncDatasets has a subscription
		// to check before any subscriptions dataset has synced.
		this.currentSubscrition = new Subscription();

		this.credentialsProvider = new CognitoCachingCredentialsProvider(
				this.context,
				this.context.getString(R.string.aws_identity_pool),
				Regions.EU_WEST_1
		);

		// Restore logins if present
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_filename), 0);
		// Only one provider/token pair is ever stored, so after a restart the session is restored
		// with a single login even if several were set before.
		String signInProvider = settings.getString(context.getString(R.string.pref_key_sign_in_provider), null);
		String signInToken = settings.getString(context.getString(R.string.pref_key_sign_in_token), null);

		// Logins are restored only when both values are present; a half-written pair leaves the
		// provider anonymous, and hasUserAccount then returns false.
		if (signInProvider != null && signInToken != null) {
			Map<String, String> logins = new HashMap<String, String>();
			logins.put(signInProvider, signInToken);
			this.credentialsProvider.setLogins(logins);
		}

		// The sync manager must be built after setLogins, so its first dataset operations run with
		// the restored identity.
		this.syncManager = new CognitoSyncManager(this.context, Regions.EU_WEST_1, this.credentialsProvider);

		Log.d(this, "Created AccountManager");
		Log.v(this, "  -> Device             %s", this.syncManager.getDeviceId());
		Log.v(this, "  -> Cached identity    %s", this.credentialsProvider.getCachedIdentityId());
		Log.v(this, "  -> Has logins         %b", this.credentialsProvider.getLogins() != null && this.credentialsProvider.getLogins().size() > 0);
		logExpirationdate("  -> ");

		// Create dao objects
		this.planeStore = new PlaneStore(this.credentialsProvider);
		this.navigationStore = new NavigationStore(this.credentialsProvider);

	}

	/**
	 * Gets identity id based on logins
	 */
	public String getIdentityId(Map<String, String> logins) {

		// Save login (and use to restore session on next App start)
		SharedPreferences settings = this.context.getSharedPreferences(this.context.getString(R.string.prefs_filename), 0);
		SharedPreferences.Editor editor = settings.edit();
		// Only the first key of the map is persisted; an empty map throws here before anything is
		// saved or set on the provider.
		String loginProviderId = (String) logins.keySet().toArray()[0];
		editor.putString(this.context.getString(R.string.pref_key_sign_in_provider), loginProviderId);
		editor.putString(this.context.getString(R.string.pref_key_sign_in_token), logins.get(loginProviderId));
		editor.apply();

		this.credentialsProvider.setLogins(logins);
		// getIdentityId may need the network, so this should not run on the main thread.
		return this.credentialsProvider.getIdentityId();

	}


	/**
	 * Saves login token to be used when refreshing credentials and refreshes them.
	 *
	 * Should be called from a background thread (refreshing needs network access).
	 */
	public void refreshCredentials(Map<String, String> logins)  {

		try {

			logExpirationdate("");

			// Save login (and use to restore session on next App start)
			SharedPreferences settings = this.context.getSharedPreferences(this.context.getString(R.string.prefs_filename), 0);
			SharedPreferences.Editor editor = settings.edit();
			// Same persistence rule as getIdentityId: only the first entry is saved, and an empty
			// map ends up in the catch below.
			String loginProviderId = (String) logins.keySet().toArray()[0];
			editor.putString(this.context.getString(R.string.pref_key_sign_in_provider), loginProviderId);
			editor.putString(this.context.getString(R.string.pref_key_sign_in_token), logins.get(loginProviderId));
			editor.apply();

			this.credentialsProvider.setLogins(logins);
			this.credentialsProvider.refresh();
			Log.v(this, "Obtained new credentials for identity %s (will expire %s)", this.credentialsProvider.getCachedIdentityId(), DATE_FORMATER.format(this.credentialsProvider.getSessionCredentitalsExpiration()));

		} catch (Exception e) {

			String msg = String.format("Got %s %s while refreshing credentials...", e.getClass().getSimpleName(), e.getMessage());
			Log.e(this, e, msg);
			CrashHandler.sendHandledException("COGNITO_SYNC", msg, e);

		}

	}

	/**
	 * Indicates wether logins are present. Basically else we would not be able to obtain session credentials from AWS
	 * (->dataset will throw exceptions)
	 */
	public boolean hasUserAccount() {
		return this.credentialsProvider.getLogins() != null && this.credentialsProvider.getLogins().size() > 0;
	}

	/**
	 * Indicates if current session credentials are expired/not-existing
	 */
	public boolean isSessionExpired() {
		logExpirationdate("Session expired");
		Date now = new Date();
		Date expiration = this.credentialsProvider.getSessionCredentitalsExpiration();
		// A missing expiration counts as expired, the same rule used by RefreshDatasetTask.
		return expiration == null || expiration.before(now);
	}

	/**
	 * Stores user information in the account dataset and syncs it on connectivity
	 */
	public void setUserAccount(User userData) {

		try {

			Dataset dsAccount = this.syncManager.openOrCreateDataset(DATASET_ACCOUNT);
			String userJson = userData.toJsonString();
			dsAccount.put(KEY_USER, userJson);
			// A null observer list means no SyncObserver is told when this account sync finishes.
			FASyncCallBack sbCallback = new FASyncCallBack(syncManager, null);
			dsAccount.synchronizeOnConnectivity(sbCallback);

		} catch (IOException e) {

			String msg = String.format("Got %s %s while syncing user...", e.getClass().getSimpleName(), e.getMessage());
			Log.e(this, e, msg);
			CrashHandler.sendHandledException("COGNITO_SYNC", msg, e);

		}

	}

	/**
	 * Creates a default subscription
	 */
	public void createDefaultSubscription() {

		try {

			Dataset dsSubscriptions = this.syncManager.openOrCreateDataset(DATASET_SUBSCRIPTIONS);
			Subscription defaultSubscription = new Subscription();
			String subscriptionJson = defaultSubscription.toJsonString();
			// The record key is the subscription's own id, so calling this again overwrites the
			// same record instead of adding one.
			dsSubscriptions.put(defaultSubscription.getId(), subscriptionJson);
			// This triggers a user update and an account refresh; it does nothing when no logins
			// are present.
			syncSubscriptions();

		} catch (IOException e) {

			String msg = String.format("Got %s %s while creating default subscription...", e.getClass().getSimpleName(), e.getMessage());
			Log.e(this, e, msg);
			CrashHandler.sendHandledException("COGNITO_SYNC", msg, e);

		}

	}

	/**
	 * Updates the user record (at most once per day) and refreshes the account dataset in background.
	 *
	 * Registers this instance as sync observer (select best of given subscriptions in onDatasetDidSync)
	 */
	public void syncSubscriptions() {

		if (!hasUserAccount())  {

			Log.w(this, "Requested to sync subscription, but user is not logged in yet... Ignoring.");

		} else {

			List<SyncObserver> subSyncObservers = new ArrayList<SyncObserver>();
			// Use this method as single sync observer to find best of subscriptions!
			subSyncObservers.add(this);

			try {

				// Update user (last login and locale)
				Dataset dsAccount = this.syncManager.openOrCreateDataset(DATASET_ACCOUNT);
				SharedPreferences prefs = this.context.getSharedPreferences(this.context.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
				// -1 when the last sync time was never saved, which always passes the one-day
				// check below.
				long lastUserSync = prefs.getLong(this.context.getString(R.string.pref_key_last_user_sync), -1);
				long currentTime = System.currentTimeMillis();

				String userJson = dsAccount.get(KEY_USER);
				User userData = null;
				if (userJson != null && !userJson.isEmpty()) {
					userData = User.initFromJson(userJson);
				}

				// Update user once per day (or if version status is 0)
				if (userData != null && ((currentTime - lastUserSync > 86400000L) || FAApplication.getVersionStatus() == 0)) {

					userData.setLastLoggedIn(new Date());
					userData.setCountry(Locale.getDefault().getISO3Country());
					userData.setLanguage(Locale.getDefault().getLanguage());
					userData.setLocale(Locale.getDefault().toString());
					Log.v(this, "Will set last logged in time to %s", DATE_FORMATER.format(userData.getLastLoggedIn()));

					if (userData.getSubscribed() == null) {
						userData.setSubscribed(new Date());
					}

					// Only the first two space-separated parts are used, so "Anna Maria Lopez"
					// gives firstname "Anna" and lastname "Maria".
					if (userData.getDisplayName() != null && userData.getDisplayName().contains(" ")) {
						String[] names = userData.getDisplayName().split(" ");
						if (names.length > 1) {
							userData.setFirstname(names[0]);
							userData.setLastname(names[1]);
						}
					}

					dsAccount.put(KEY_USER, userData.toJsonString());

					// Save sync time
					SharedPreferences.Editor editor = prefs.edit();
					// The time is saved only after the record was written to the dataset, so a
					// serialization failure above leaves the next call free to retry.
					editor.putLong(this.context.getString(R.string.pref_key_last_user_sync), currentTime);
					editor.apply();

				} else if (userData == null) {

					Log.e(this, "Could not get a user from the \"account\" dataset... Skipping user sync.");

				} else {

					Log.v(this, "Skipped user sync (up to date)...");

				}

			} catch (IOException e) {

				String msg = String.format("Got %s %s while updating user...", e.getClass().getSimpleName(), e.getMessage());
				Log.e(this, e, msg);
				CrashHandler.sendHandledException("USER_UPDATE", msg, e);

			}

			// Refresh account and subscriptions datasets; the subscriptions callback informs this observer
			RefreshDatasetTask refreshTask = new RefreshDatasetTask(new SubscriptionsSyncCallBack(this.syncManager, subSyncObservers));
			refreshTask.execute(DATASET_ACCOUNT, DATASET_SUBSCRIPTIONS);

		}

	}

	/**
	 * Synchronizes planes and navigations datasets in background: all of them if forced, otherwise only those with
	 * pending updates. Session credentials are fetched first if missing or expired.
	 */
	public void syncDatasets(boolean forceCloudSync) {

		if (!hasUserAccount()) {

			Log.w(this, "Requested to sync datasets, but user is not logged in yet... Ignoring.");

		} else if (this.currentSubscrition == null || !this.currentSubscrition.allowsCloudSync()) {

			Log.w(this, "Requested to sync datasets, but user subscription does not allow cloud sync... Ignoring.");

		} else {

			// Sync callback informs the registered sync observers
			FASyncCallBack callBack = new FASyncCallBack(this.syncManager, this.syncObservers);
			String[] datasets = new String[]{};

			if (forceCloudSync) {

				// Forced -> sync all datasets
				datasets = (String[]) ArrayUtils.addAll(datasets, new String[]{DATASET_PLANES, DATASET_NAVIGATIONS});

			} else {

				// Default: only sync datasets with pending updates
				if (this.planeStore.hasPendingUpdates()) {
					datasets = (String[]) ArrayUtils.add(datasets, DATASET_PLANES);
				}
				if (this.navigationStore.hasPendingUpdates()) {
					datasets = (String[]) ArrayUtils.add(datasets, DATASET_NAVIGATIONS);
				}

			}

			// Without a forced sync and with no modified records, no task is started and observers
			// get no callback.
			if (datasets.length > 0) {

				RefreshDatasetTask refreshTask = new RefreshDatasetTask(callBack);
				refreshTask.execute(datasets);

			}

		}

	}

	/**
	 * Saves plane object to the local planes dataset
	 */
	public boolean savePlane(Plane plane) {
		return this.planeStore.savePlane(plane);
	}

	/**
	 * Saves navigation object to the local navigations dataset
	 */
	public boolean saveNavigation(Navigation navigation) {
		return this.navigationStore.saveNavigation(navigation);
	}

	/**
	 * Gets the currently active subscription
	 */
	public Subscription getCurrentSubscrition() {
		return this.currentSubscrition;
	}

	/**
	 * Register some sync observer to be informed on async refreshing completion
	 */
	public boolean registerSyncObserver(SyncObserver syncObserver) {
		// Duplicates are not checked; an observer registered twice is told twice and needs two
		// removals.
		return this.syncObservers.add(syncObserver);
	}

	/**
	 * Unregister sync observer for refreshing, so no more sync observer are informed.
	 * WARNING: Sync processing will still continue in background if already started!
	 */
	public boolean unregisterSyncObserver(SyncObserver syncObserver) {
		// Removes only the first matching entry.
		return this.syncObservers.remove(syncObserver);
	}


	/**
	 * Puts credentials expiration date into logs
	 */
	private void logExpirationdate(String pref) {

		Date now = new Date();
		Date expiration = this.credentialsProvider.getSessionCredentitalsExpiration();

		if (expiration != null && expiration.before(now)) {
			Log.w(this, "%sSession expired at %s", pref, DATE_FORMATER.format(expiration));
		} else if (expiration != null) {
			Log.d(this, "%sSession will expire at %s", pref, DATE_FORMATER.format(expiration));
		} else {
			Log.d(this, "%sSession expiration UNSET (considered expired)...", pref);
		}

	}

    /**
     * Selects the best of all currently valid subscriptions (highest priority)
     */
    private void selectCurrentSubscription() {

        // Reads only the local copy of the dataset; values from an unfinished sync are not seen.
        Dataset dsSubscriptions = this.syncManager.openOrCreateDataset(DATASET_SUBSCRIPTIONS);
        Date now = new Date();

        Map<String, String> subscriptionsMap = dsSubscriptions.getAll();
        for (String subscriptionJson : subscriptionsMap.values())  {
            try {

                Subscription subscription = Subscription.initFromJson(subscriptionJson);
                // This branch is taken only when currentSubscrition is null, and it accepts the
                // subscription without checking its dates or priority.
                if (this.currentSubscrition == null) {
                    this.currentSubscrition = subscription;
                } else if (
                        subscription.getValidFrom().before(now) &&
                                (subscription.getValidTo() == null || subscription.getValidTo().after(now)) &&
                                subscription.getPriority() > this.currentSubscrition.getPriority()) {
                    this.currentSubscrition = subscription;
                }


            } catch (IOException e) {

                // One unreadable record is reported and skipped; the remaining records are still
                // checked.
                String msg = String.format("Got %s %s while selecting current subscription...", e.getClass().getSimpleName(), e.getMessage());
                Log.e(this, e, msg);
                CrashHandler.sendHandledException("COGNITO_SYNC", msg, e);

            }

        }

    }




	@Override
	public void onDatasetDidSync(String datasetName, int status) {

		// Other dataset names are ignored here, since this observer only reacts to subscription
		// syncs.
		if (datasetName.equals(DATASET_SUBSCRIPTIONS)) {

			// Select best out of available subscriptions
            selectCurrentSubscription();

		}

	}






	/**
	 * Async task refreshes credentials if needed and syncs datasets with backend
	 */
	private class RefreshDatasetTask extends AsyncTask<String, Integer, Boolean> {

		private Dataset.SyncCallback callBack;

		/**
		 * Takes callback used to perform async sync
		 */
		public RefreshDatasetTask(Dataset.SyncCallback callBack) {
			this.callBack = callBack;
		}

		/**
		 * Background thread does sync!!
		 */
		@Override
		protected Boolean doInBackground(String... datasetNames) {

			try {

				logExpirationdate(String.format("Refreshing datasets [%s] - ", StringUtils.join(datasetNames, ", ")));
				Date now = new Date();
				Date expiration = credentialsProvider.getSessionCredentitalsExpiration();

				// Check credentials existing/expired
				if (expiration == null || now.after(expiration)) {
					// Fetching credentials blocks on the network, which is why this runs in
					// doInBackground.
					credentialsProvider.getCredentials();
					logExpirationdate("New session - ");
				}

				// synchronizeOnConnectivity only schedules each sync, so returning true means the
				// syncs were requested, not that they finished.
				for (String datasetName : datasetNames) {
					Dataset dataset = syncManager.openOrCreateDataset(datasetName);
					dataset.synchronizeOnConnectivity(this.callBack);
				}

			} catch (Exception e) {

				// A failure on one dataset stops the loop, so later datasets in the list are not
				// requested.
				String msg = String.format("Got %s %s while syncing dataset %s...", e.getClass().getSimpleName(), e.getMessage(), StringUtils.join(datasetNames, ", "));
				Log.e(this, e, msg);
				CrashHandler.sendHandledException("COGNITO_SYNC", msg, e);

				return false;
			}

			return true;

		}


	}

}
