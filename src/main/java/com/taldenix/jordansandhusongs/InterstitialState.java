/*
 * Plain int codes that a helper returns from getState; InterstitialHelper returns
 * RUN_ON_FINISH_OR_FAIL.
 */
package com.taldenix.jordansandhusongs;

/**
 * When InterstitialHelperBase runs the action given to show().
 */
public final class InterstitialState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_FINISH = 2;
    public static final int RUN_ON_FINISH_OR_FAIL = 3;
}
