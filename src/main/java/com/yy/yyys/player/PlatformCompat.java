/*
 * Gathers single calls to newer platform APIs: autofill flags, picture-in-picture parameters,
 * receiver registration, the sRGB color space, and a notification channel that is created and
 * looked up under one fixed id.
 */
package com.yy.yyys.player;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewStructure;

import io.flutter.embedding.android.FlutterView;

import java.util.List;

public abstract class PlatformCompat {

    /**
     * The Flutter view is marked important for autofill, so the framework asks it for autofill
     * structure.
     */
    public static void makeViewImportantForAutofill(FlutterView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void markAutofillAsText(ViewStructure structure) {
        structure.setAutofillType(View.AUTOFILL_TYPE_TEXT);
    }

    /**
     * actions is a raw List handed unchanged to the builder, so its elements must be RemoteAction
     * objects.
     */
    public static void setPictureInPictureActions(PictureInPictureParams.Builder builder, List actions) {
        builder.setActions(actions);
    }

    public static void setPictureInPictureSourceRect(PictureInPictureParams.Builder builder, Rect rect) {
        builder.setSourceRectHint(rect);
    }

    public static void registerExportedReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // Exported, so other apps can deliver broadcasts to this receiver.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Returns the platform's shared sRGB instance.
     */
    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * The channel id matches getAvailabilityChannel, so that lookup finds this channel once it is
     * registered.
     */
    public static NotificationChannel createAvailabilityChannel(String name) {
        return new NotificationChannel("com.google.android.gms.availability", name,
                NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * NotificationManager returns null when no channel with this id has been registered yet.
     */
    public static NotificationChannel getAvailabilityChannel(NotificationManager manager) {
        return manager.getNotificationChannel("com.google.android.gms.availability");
    }

    /**
     * Uses the given params, which can come from the builder made above.
     */
    public static void enterPictureInPicture(Activity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }
}
