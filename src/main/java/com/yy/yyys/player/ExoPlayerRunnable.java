package com.yy.yyys.player;

/**
 * A block of createPlayer's SurfaceProducer.Callback for a player (the argument is its playerId).
 * A callbackId of 0 is onSurfaceAvailable's block, posted, which attaches the surface and runs a
 * deferred prepare; any other value is onSurfaceCleanup's, run at once, which detaches it.
 */
public final class ExoPlayerRunnable implements Runnable {
    public final int callbackId;
    public final ExoPlayerPlugin plugin;
    public final String argument;

    public ExoPlayerRunnable(ExoPlayerPlugin plugin, String playerId, int callbackId) {
        this.callbackId = callbackId;
        this.plugin = plugin;
        this.argument = playerId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.callbackId) {
            case 0:
                this.plugin.onSurfaceAvailable(this.argument);
                return;
            default:
                this.plugin.onSurfaceCleanup(this.argument);
                return;
        }
    }
}
