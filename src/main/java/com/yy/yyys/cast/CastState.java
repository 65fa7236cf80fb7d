/*
 * Casting session states, plus a Kotlin entries list built once from values() for callers
 * expecting EnumEntries.
 */
package com.yy.yyys.cast;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 投屏状态
 */
public enum CastState {
    IDLE, CONNECTING, PLAYING, PAUSED, STOPPED, ERROR;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
