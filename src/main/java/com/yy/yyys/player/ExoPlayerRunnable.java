package com.yy.yyys.player;

/**
 * Runs a deferred plugin callback. A callbackId of 0 sends the argument as an event, and any other
 * value sends it as an error.
 */
public final class ExoPlayerRunnable implements Runnable {
    public final int callbackId;
    public final ExoPlayerPlugin plugin;
    public final String argument;

    public ExoPlayerRunnable(ExoPlayerPlugin exoPlayerPlugin, String str, int i) {
        this.callbackId = i;
        this.plugin = exoPlayerPlugin;
        this.argument = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.callbackId) {
            case 0:
                ExoPlayerPlugin$createPlayer$2.sendEvent(this.plugin, this.argument);
                return;
            default:
                ExoPlayerPlugin$createPlayer$2.sendError(this.plugin, this.argument);
                return;
        }
    }
}
