/*
 * Gathers one-line static wrappers, all named m and told apart only by their parameter types, that
 * each forward to a single platform or library constructor, method or field. No state is kept
 * between calls.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import androidx.recyclerview.widget.RecyclerView;

import cn.taldador.relay.RelayService;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Because the argument types choose the overload, this one builds a notification channel from
     * an id, a display name and an importance level.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    /**
     * Passes all six arguments unchanged to the view's saveAttributeDataForStyleable.
     */
    public static /* synthetic */ void m(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        // Assigns the array reference itself, so later changes to the caller's array show through.
        editorInfo.contentMimeTypes = strArr;
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ void m(RelayService relayService, int i, Notification notification, int i2) {
        // The third argument is the foreground service type that the three-argument
        // startForeground overload takes.
        relayService.startForeground(i, notification, i2);
    }
}
