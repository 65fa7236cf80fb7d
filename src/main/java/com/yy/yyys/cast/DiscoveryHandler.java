package com.yy.yyys.cast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/** Bodies of DiscoveryCallback: the same events as DlnaPlugin's discovery lambdas, sent through the plugin. */
final class DiscoveryHandler {
    private DiscoveryHandler() {
    }

    static Object onDeviceFound(DlnaPlugin plugin, DlnaDevice device) {
        plugin.sendEvent("deviceFound", device.toMap());
        return Unit.INSTANCE;
    }

    static Object onDiscoveryFinished(DlnaPlugin plugin, List<?> devices) {
        List<Object> maps = new ArrayList<>();
        for (Object device : devices) {
            maps.add(((DlnaDevice) device).toMap());
        }
        plugin.sendEvent("discoveryComplete", Collections.singletonMap("devices", maps));
        return Unit.INSTANCE;
    }
}
