// Stand-in for the Yinli ad SDK (an ad service, not served here), which App starts by reflection.
// It only records the call it got, so a test or a run can see that it started and with which appId.
package com.yinli.sspad.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class YLAdSdk {
    public static final List<String> calls = new ArrayList<>();

    public static void init(Context context, String appId, boolean debug) {
        calls.add(appId + " " + debug);
    }
}
