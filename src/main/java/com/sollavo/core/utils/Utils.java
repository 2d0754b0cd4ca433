/*
 * Static helper that reports the active network's type from the system connectivity service.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sollavo.v2.SollavoApplication;

public class Utils {

    /**
     * @return the type name of the active network, such as WIFI or MOBILE, or NONE without one
     */
    public static String getNetworkType() {
        // Uses the application context, so SollavoApplication.onCreate must have run first; before
        // that getContext() is null and this throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) SollavoApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null ? info.getTypeName() : "NONE";
    }
}
