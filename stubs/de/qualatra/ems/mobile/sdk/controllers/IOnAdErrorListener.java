// Stand-in for the ad SDK's IOnAdErrorListener: told when an ad view's load fails.
package de.qualatra.ems.mobile.sdk.controllers;

public interface IOnAdErrorListener {
    void onAdError(String msg);

    void onAdError(String msg, Throwable e);
}
