// Stand-in for the Flutter engine's texture registry: each texture gets its own id. A producer's
// surface is made on the main looper after creation, as the engine would, and its callback told.
// When the app goes to the background (onTrimMemory) the callback is told of the cleanup and the
// surface released right after it; onResume makes a new one.
package io.flutter.embedding.engine.renderer;

import android.content.ComponentCallbacks2;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes only surface producers and surface textures; the engine's renderer also registers image
 * textures and existing SurfaceTextures.
 */
public class FlutterRenderer implements TextureRegistry {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Producer> producers = new ArrayList<>();
    private long nextTextureId;

    @Override
    public SurfaceProducer createSurfaceProducer() {
        Producer producer = new Producer(nextTextureId++);
        producers.add(producer);
        mainHandler.post(producer::makeSurface);
        return producer;
    }

    public void onTrimMemory(int level) {
        if (level < ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            return;
        }
        for (Producer producer : producers) {
            if (producer.surface != null) {
                if (producer.callback != null) {
                    producer.callback.onSurfaceCleanup();
                }
                producer.releaseSurface();
            }
        }
    }

    public void onResume() {
        for (Producer producer : producers) {
            mainHandler.post(producer::makeSurface);
        }
    }

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextTextureId++;
        SurfaceTexture texture = new SurfaceTexture((int) id);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }

    private static final class Producer implements SurfaceProducer {
        private final long id;
        private int width;
        private int height;
        private SurfaceTexture texture;
        private Surface surface;
        private Callback callback;
        private boolean released;

        Producer(long id) {
            this.id = id;
        }

        void makeSurface() {
            if (released || surface != null) {
                return;
            }
            texture = new SurfaceTexture((int) id);
            texture.setDefaultBufferSize(width, height);
            surface = new Surface(texture);
            if (callback != null) {
                callback.onSurfaceAvailable();
            }
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            if (texture != null) {
                texture.setDefaultBufferSize(width, height);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void release() {
            released = true;
            releaseSurface();
        }

        void releaseSurface() {
            if (surface != null) {
                surface.release();
                texture.release();
                surface = null;
            }
        }
    }
}
