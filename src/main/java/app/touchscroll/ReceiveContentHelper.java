package app.touchscroll;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ContentInfoImpl;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

public final class ReceiveContentHelper {

    /**
     * Inserts the clip items into the view's text, which must be a TextView holding an Editable.
     * Payloads from an input method are returned unhandled. Otherwise null is returned, meaning the
     * whole payload was consumed.
     */
    public static ContentInfoCompat receiveContent(View view, ContentInfoCompat payload) {
        ContentInfoImpl impl = payload.impl;
        if (impl.getSource() == ContentInfoCompat.SOURCE_INPUT_METHOD) {
            return payload;
        }
        ClipData clip = impl.getClip();
        int flags = impl.getFlags();
        TextView textView = (TextView) view;
        Editable editable = (Editable) textView.getText();
        Context context = textView.getContext();
        boolean insertNewline = false;
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            CharSequence text;
            // With FLAG_CONVERT_TO_PLAIN_TEXT set, spans are dropped and plain text is inserted.
            if ((flags & ContentInfoCompat.FLAG_CONVERT_TO_PLAIN_TEXT) != 0) {
                text = item.coerceToText(context);
                if (text instanceof Spanned) {
                    text = text.toString();
                }
            } else {
                text = item.coerceToStyledText(context);
            }
            if (text != null) {
                // The first non-null item replaces the selection. The bounds are ordered and
                // clamped to 0 in case there is no selection. Placing the cursor at the end first
                // leaves it after the inserted text.
                if (!insertNewline) {
                    int selStart = Selection.getSelectionStart(editable);
                    int selEnd = Selection.getSelectionEnd(editable);
                    int start = Math.max(0, Math.min(selStart, selEnd));
                    int end = Math.max(0, Math.max(selStart, selEnd));
                    Selection.setSelection(editable, end);
                    editable.replace(start, end, text);
                    insertNewline = true;
                } else {
                    // Each later item goes at the cursor, preceded by a newline.
                    editable.insert(Selection.getSelectionEnd(editable), "\n");
                    editable.insert(Selection.getSelectionEnd(editable), text);
                }
            }
        }
        return null;
    }
}
