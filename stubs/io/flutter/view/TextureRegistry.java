// Stand-in for the Flutter embedding: the textures a plugin draws into for Flutter to show.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    SurfaceTextureEntry createSurfaceTexture();

    interface TextureEntry {
        long id();

        void release();
    }

    /**
     * Lacks getWidth, getHeight and scheduleFrame, which the embedding's SurfaceProducer has.
     */
    interface SurfaceProducer extends TextureEntry {
        void setSize(int width, int height);

        /** The surface to draw into; null until Flutter has made it available. */
        Surface getSurface();

        void setCallback(Callback callback);

        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }

    interface SurfaceTextureEntry extends TextureEntry {
        SurfaceTexture surfaceTexture();
    }
}
