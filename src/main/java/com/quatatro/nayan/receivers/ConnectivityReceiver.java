package com.quatatro.nayan.receivers;

import com.quatatro.nayan.App;
import com.quatatro.nayan.utils.AppUtils;

public class ConnectivityReceiver {

    /**
     * True when the device has a connected network.
     */
    public static boolean isConnected() {
        return AppUtils.isOnline(App.getInstance());
    }
}
