package com.yy.yyys.player;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.view.ViewStructure;

import io.flutter.embedding.android.FlutterView;

import java.util.List;

/**
 * Thin static wrappers around platform calls that need newer API levels.
 */
public abstract class PlatformCompat {

    /**
     * 1 is View.IMPORTANT_FOR_AUTOFILL_YES.
     */
    public static void makeViewImportantForAutofill(FlutterView view) {
        view.setImportantForAutofill(1);
    }

    public static void markAutofillAsText(ViewStructure structure) {
        // 1 is View.AUTOFILL_TYPE_TEXT.
        structure.setAutofillType(1);
    }

    public static void setPictureInPictureActions(PictureInPictureParams.Builder builder, List actions) {
        builder.setActions(actions);
    }

    public static void setPictureInPictureSourceRect(PictureInPictureParams.Builder builder, Rect rect) {
        builder.setSourceRectHint(rect);
    }

    public static void registerExportedReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // Flag 2 is Context.RECEIVER_EXPORTED, so other apps can deliver broadcasts to this
        // receiver.
        activity.registerReceiver(receiver, filter, 2);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * 4 is NotificationManager.IMPORTANCE_HIGH. The channel id matches getAvailabilityChannel, so
     * that lookup finds this channel once it is registered.
     */
    public static NotificationChannel createAvailabilityChannel(String name) {
        return new NotificationChannel("com.google.android.gms.availability", name, 4);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager manager) {
        return manager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static void noOp() {
    }

    public static void enterPictureInPicture(Activity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }
}
