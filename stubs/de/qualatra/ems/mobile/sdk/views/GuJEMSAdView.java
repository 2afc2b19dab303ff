// Stand-in for the ad SDK's GuJEMSAdView: an empty view that loads no ad and reports each load as empty.
package de.qualatra.ems.mobile.sdk.views;

import android.content.Context;
import android.widget.FrameLayout;

import de.qualatra.ems.mobile.sdk.controllers.IOnAdEmptyListener;
import de.qualatra.ems.mobile.sdk.controllers.IOnAdErrorListener;
import de.qualatra.ems.mobile.sdk.controllers.IOnAdSuccessListener;

import java.util.Map;

public class GuJEMSAdView extends FrameLayout {
    public final Map<String, ?> customParams;
    public final String[] keywords;
    public String adUnitId;
    public boolean noRectangle;
    public int loads;
    private IOnAdSuccessListener successListener;
    private IOnAdEmptyListener emptyListener;
    private IOnAdErrorListener errorListener;

    public GuJEMSAdView(Context context, Map<String, ?> customParams, String[] keywords, String[] otherKeywords,
                        int layoutId, boolean flag) {
        super(context);
        this.customParams = customParams;
        this.keywords = keywords;
    }

    public void setAdUnitId(String adUnitId, int position) {
        this.adUnitId = adUnitId;
    }

    public void setNoRectangle(boolean noRectangle) {
        this.noRectangle = noRectangle;
    }

    public void setOnAdSuccessListener(IOnAdSuccessListener listener) {
        successListener = listener;
    }

    public void setOnAdEmptyListener(IOnAdEmptyListener listener) {
        emptyListener = listener;
    }

    public void setOnAdErrorListener(IOnAdErrorListener listener) {
        errorListener = listener;
    }

    public void load() {
        loads++;
        if (emptyListener != null) emptyListener.onAdEmpty();
    }
}
