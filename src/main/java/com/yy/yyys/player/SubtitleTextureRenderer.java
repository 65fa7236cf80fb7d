/*
 * Draws bitmap subtitle cues onto an ARGB bitmap sized to the video and copies each finished frame
 * onto a Surface. That Surface is backed by a Flutter texture, whose id is given by getTextureId.
 * Cues without a bitmap, such as text cues, are skipped. updateSize keeps the bitmap, the canvas
 * and the texture buffer at the same size, so each frame maps one to one. After release,
 * renderCues and clear return at once because the bitmap is gone.
 */
package com.yy.yyys.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.media3.common.text.Cue;

import io.flutter.view.TextureRegistry;

import java.util.List;

/**
 * 字幕纹理渲染器
 *
 * 使用 SurfaceTexture 来渲染字幕。
 */
public final class SubtitleTextureRenderer {

    private static final String TAG = "SubtitleTexRenderer";
    public static final Companion Companion = new Companion();

    private final TextureRegistry textureRegistry;
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    /**
     * Anti-aliasing and bitmap filtering apply to cue bitmaps drawn onto the canvas. The final
     * copy to the Surface uses no paint.
     */
    private final Paint paint;
    private final Handler mainHandler;

    // 绘制位图相关
    private Bitmap canvasBitmap;
    private Canvas canvas;

    // 视频尺寸（默认1080p）
    private int videoWidth = 1920;
    private int videoHeight = 1080;

    /**
     * Creates the Flutter texture entry and the Surface drawn into, and the bitmap and canvas at
     * the default video size.
     */
    public SubtitleTextureRenderer(TextureRegistry textureRegistry) {
        this.textureRegistry = textureRegistry;
        this.textureEntry = textureRegistry.createSurfaceTexture();
        this.surfaceTexture = this.textureEntry.surfaceTexture();
        this.surface = new Surface(this.surfaceTexture);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.mainHandler = new Handler(Looper.getMainLooper());
        updateSize(this.videoWidth, this.videoHeight);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public void renderCues(List<Cue> cues) {
        Bitmap bitmap = this.canvasBitmap;
        if (bitmap == null) return;
        Canvas canvas = this.canvas;
        if (canvas == null) return;

        // 用透明背景清空画布
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        boolean drawn = false;

        // 绘制所有有位图的 Cue
        for (Cue cue : cues) {
            Bitmap cueBitmap = cue.bitmap;
            if (cueBitmap == null) continue;

            // 根据 Cue 的位置坐标计算绘制位置
            float x = cue.position == Cue.DIMEN_UNSET ? 0.0f : videoWidth * cue.position;
            float y = cue.line == Cue.DIMEN_UNSET ? 0.0f : videoHeight * cue.line;

            canvas.drawBitmap(cueBitmap, x, y, paint);
            drawn = true;
        }

        // 如果有内容或需要清空显示，则刷新到 Surface
        if (drawn || cues.isEmpty()) {
            drawToSurface(bitmap);
        }
    }

    /**
     * Non-positive sizes, and an unchanged size once the bitmap exists, are ignored. Otherwise the
     * old bitmap is recycled and replaced.
     */
    public void updateSize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        if (width == this.videoWidth && height == this.videoHeight && this.canvasBitmap != null) return;

        this.videoWidth = width;
        this.videoHeight = height;

        if (this.canvasBitmap != null) {
            this.canvasBitmap.recycle();
        }
        this.canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.canvasBitmap);
        // The texture buffer tracks the bitmap size, so copying the bitmap at 0,0 fills it
        // exactly.
        this.surfaceTexture.setDefaultBufferSize(width, height);
    }

    public long getTextureId() {
        return this.textureEntry.id();
    }

    public void clear() {
        Bitmap bitmap = this.canvasBitmap;
        if (bitmap == null) return;
        Canvas canvas = this.canvas;
        if (canvas == null) return;

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        drawToSurface(bitmap);
    }

    public void release() {
        Bitmap bitmap = this.canvasBitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        this.canvasBitmap = null;
        this.canvas = null;
        this.surface.release();
        this.textureEntry.release();
    }

    /**
     * Clears the locked Surface canvas before copying, so pixels that are transparent in the
     * bitmap do not keep the older frame. A null canvas skips the frame. Any exception while
     * locking, drawing or posting is logged and not rethrown.
     */
    private void drawToSurface(Bitmap bitmap) {
        try {
            Canvas surfaceCanvas = this.surface.lockCanvas(null);
            if (surfaceCanvas == null) return;

            surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            this.surface.unlockCanvasAndPost(surfaceCanvas);
        } catch (Exception e) {
            Log.e(TAG, "Failed to draw to surface", e);
        }
    }
}
