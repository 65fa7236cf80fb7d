/*
 * One Function1 class serves as two discovery callbacks chosen by kind: 0 passes a found
 * DlnaDevice to DiscoveryHandler.onDeviceFound, and any other kind passes the finished List to
 * onDiscoveryFinished, each with the owning plugin.
 */
package com.yy.yyys.cast;

import kotlin.jvm.functions.Function1;

import java.util.List;

public final class DiscoveryCallback implements Function1 {
    public final int kind;
    public final DlnaPlugin plugin;

    public DiscoveryCallback(DlnaPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public Object invoke(Object obj) {
        // The argument is cast without checks, so a value that doesn't match the kind fails with a
        // ClassCastException.
        switch (this.kind) {
            case 0:
                // 接收到了发现的设备
                return DiscoveryHandler.onDeviceFound(plugin, (DlnaDevice) obj);
            default:
                // 发现完成
                return DiscoveryHandler.onDiscoveryFinished(plugin, (List) obj);
        }
    }
}
