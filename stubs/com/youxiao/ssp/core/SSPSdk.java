// Stand-in for the Youxiao SSP ad SDK (an ad service, not served here), which App starts by
// reflection. It only records the call it got, so a test or a run can see that it started and how.
package com.youxiao.ssp.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class SSPSdk {
    public static final List<String> calls = new ArrayList<>();

    public static void init(Context context, String appId, String channel, boolean debug) {
        calls.add(appId + " " + channel + " " + debug);
    }
}
