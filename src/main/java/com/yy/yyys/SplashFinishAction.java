/*
 * A Kotlin () -> Unit callback made for one MainActivity; invoking it returns Unit and changes
 * nothing.
 */
package com.yy.yyys;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The splash's onFinish, made with the MainActivity that shows it. SplashOverlay calls it once,
 * after the overlay has left the content view; the activity has nothing more to do then.
 */
public final class SplashFinishAction implements Function0<Unit> {
    private final MainActivity activity;

    public SplashFinishAction(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        return Unit.INSTANCE;
    }
}
