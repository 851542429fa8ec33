package com.zalrito.account.sync;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.zalrito.account.SyncObserver;

import java.util.List;

/**
 * Sync callback of the account and subscriptions refresh: the observers (AccountManager) pick the
 * current subscription when the subscriptions dataset did sync.
 */
public class SubscriptionsSyncCallBack extends FASyncCallBack {

	public SubscriptionsSyncCallBack(CognitoSyncManager syncManager, List<SyncObserver> syncObservers) {
		super(syncManager, syncObservers);
	}

}
