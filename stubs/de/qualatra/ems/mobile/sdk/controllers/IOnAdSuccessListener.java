// Stand-in for the ad SDK's IOnAdSuccessListener: told when an ad view has loaded an ad.
package de.qualatra.ems.mobile.sdk.controllers;

public interface IOnAdSuccessListener {
    void onAdSuccess();
}
