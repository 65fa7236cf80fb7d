/*
 * Forwards discovery callbacks to DlnaPlugin and returns Unit.INSTANCE, the value a Kotlin
 * function with a Unit result yields.
 */
package com.yy.yyys.cast;

import java.util.List;

import kotlin.Unit;

/** Bodies of DiscoveryCallback: the plugin's own discovery events. */
final class DiscoveryHandler {
    private DiscoveryHandler() {
    }

    static Object onDeviceFound(DlnaPlugin plugin, DlnaDevice device) {
        plugin.onDeviceFound(device);
        return Unit.INSTANCE;
    }

    /**
     * The unchecked cast only relabels the list; its elements are not checked here.
     */
    @SuppressWarnings("unchecked")
    static Object onDiscoveryFinished(DlnaPlugin plugin, List<?> devices) {
        plugin.onDiscoveryComplete((List<DlnaDevice>) devices);
        return Unit.INSTANCE;
    }
}
