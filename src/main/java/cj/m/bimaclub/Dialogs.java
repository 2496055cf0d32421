/*
 * Shows a message in a dialog whose OK button only dismisses it; AlertMSG is a second name for
 * Alert with the same effect.
 */
package cj.m.bimaclub;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Message alerts with a single OK button.
 */
public class Dialogs {
    public static void Alert(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void AlertMSG(String message, Context context) {
        Alert(message, context);
    }
}
