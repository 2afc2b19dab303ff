// Stand-in for the ad SDK's IOnAdEmptyListener: told when an ad view's load found no ad.
package de.qualatra.ems.mobile.sdk.controllers;

public interface IOnAdEmptyListener {
    void onAdEmpty();
}
