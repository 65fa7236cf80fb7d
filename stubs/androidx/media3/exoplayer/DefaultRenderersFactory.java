// Stand-in for media3 (a renderer not served here): keeps the renderer settings it is given.
package androidx.media3.exoplayer;

import android.content.Context;

/**
 * Only stores the settings it is given; unlike media3, it never creates renderers from them.
 */
public final class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;
    public final Context context;
    public int extensionRendererMode;
    public boolean enableDecoderFallback;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        this.enableDecoderFallback = enableDecoderFallback;
        return this;
    }
}
