/*
 * Copies text to the system clipboard and measures the text it holds, through the older text
 * ClipboardManager API. Both methods do nothing or return 0 when the service is unavailable.
 */
package com.netease.LSMediaCapture.util.sys;

import android.content.Context;
import android.text.ClipboardManager;

public class ClipboardUtil {
    /**
     * 复制内容到剪贴板
     */
    @SuppressWarnings("deprecation")
    public static final void clipboardCopyText(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setText(text);
        }
    }

    @SuppressWarnings("deprecation")
    public static final int clipboardTextLength(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns 0 both when the clipboard service is missing and when it holds no text.
        CharSequence text = clipboard != null ? clipboard.getText() : null;
        if (text != null) {
            return text.length();
        }
        return 0;
    }
}
