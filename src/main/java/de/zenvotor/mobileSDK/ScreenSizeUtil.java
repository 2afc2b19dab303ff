/*
 * Reads the default display's size in pixels through the WindowManager; each getter queries afresh
 * and returns one axis.
 */
package de.zenvotor.mobileSDK;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.WindowManager;

class ScreenSizeUtil {

    static int getScreenWidth(@NonNull Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getSize fills the Point in place; both getters make this same query and keep one
        // coordinate.
        wm.getDefaultDisplay().getSize(size);
        return size.x;
    }

    static int getScreenHeight(@NonNull Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size.y;
    }
}
