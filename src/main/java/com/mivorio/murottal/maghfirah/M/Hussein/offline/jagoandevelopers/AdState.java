/*
 * When InterstitialHelperBase runs the caller's follow-up action: before showing the ad, right
 * after the attempt, on a failure callback, or on a failure or close callback.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public class AdState {
    public static final int IMMEDIATE = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FAILURE = 2;
    public static final int ON_FAILURE_OR_CLOSE = 3;
}
