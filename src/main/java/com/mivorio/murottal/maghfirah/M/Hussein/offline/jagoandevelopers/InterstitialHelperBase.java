/*
 * Base for interstitial ad helpers: subclasses report a state, load and try to show the ad, and
 * call handleFailure or handleClosed from their ad callbacks. show stores the caller's follow-up
 * action and, by state, runs it before the attempt, right after it, or only when a failure or
 * close callback arrives; every path ends in AdLifecycle.onInterstitialDone. One static receiver,
 * shared by all instances, listens for audio state broadcasts and captures the paused item into
 * static fields while awaitingItem is set.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * While true, the next Paused broadcast stores its current item in pendingItem and clears this
     * flag, so only one item is captured per arming.
     */
    static boolean awaitingItem = false;
    static Context appContext;
    static boolean pendingResume = false;
    static AudioItem pendingItem = null;
    private static AudioServiceReceiver receiver;
    boolean enabled = true;
    private Runnable pendingAction;

    public InterstitialHelperBase() {
    }

    static void registerReceiver(Context context) {
        // Only one receiver is ever registered at a time; repeat calls return without registering
        // again.
        if (receiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        receiver = new AudioServiceReceiver();
        context.registerReceiver(receiver, filter);
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            receiver = null;
        }
    }


    protected abstract boolean isAvailable(Activity activity);

    /**
     * Clearing after running means an action runs at most once per show call, even when several
     * paths below reach this method.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable runOnDismiss) {
        pendingAction = runOnDismiss;
        if (getState() == AdState.IMMEDIATE) {
            // Run the pending action before trying to show the ad.
            runPendingAction();
            AdLifecycle.onInterstitialDone();
        }
        boolean result = tryShow(activity);
        // With IMMEDIATE the action already ran and was cleared above, so this branch then only
        // repeats onInterstitialDone.
        if (!result || getState() == AdState.AFTER_SHOW) {
            // The ad could not be shown, or the action runs right after the attempt.
            runPendingAction();
            AdLifecycle.onInterstitialDone();
        }
        return result;
    }

    protected abstract int getState();

    protected abstract boolean isLoaded();

    protected abstract boolean tryShow(Activity activity);

    protected final void handleFailure() {
        // With ON_FAILURE the action waits for this callback; a normal close through handleClosed
        // leaves it unrun.
        if (getState() == AdState.ON_FAILURE || getState() == AdState.ON_FAILURE_OR_CLOSE) {
            runPendingAction();
        }
        AdLifecycle.onInterstitialDone();
    }

    protected final void handleClosed() {
        if (getState() == AdState.ON_FAILURE_OR_CLOSE) {
            runPendingAction();
        }
        AdLifecycle.onInterstitialDone();

    }

    protected abstract void load();

    protected void onDismissed() {
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.STATE");
                switch (AudioService.State.valueOf(state)) {
                    case Paused:
                        if (awaitingItem) {
                            pendingItem = intent.getParcelableExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
}
