// Stand-in for the ad SDK's InterstitialSwitchReceiver: shows no interstitial; logs and records the ad unit id and keywords of each request.
package de.qualatra.ems.mobile.sdk.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class InterstitialSwitchReceiver extends BroadcastReceiver {
    public static final List<String> adUnitIds = new ArrayList<>();
    public static final List<String[]> keywords = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String adUnitId = intent.getStringExtra("adUnitId");
        Log.i("InterstitialSwitchReceiver", "interstitial requested for ad unit " + adUnitId);
        adUnitIds.add(adUnitId);
        keywords.add(intent.getStringArrayExtra("keywords"));
    }
}
