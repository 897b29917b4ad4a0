/*
 * Shows a single message in a dialog built from the common_prompt layout. The dialog and its
 * message view live in static fields, so the static methods can close it by message from anywhere.
 * A new instance first dismisses the previous dialog, so only the latest one is tracked.
 */
package com.veldavel.meritcabsdriver.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavel.meritcabsdriver.R;

public class PromptDialog {

    private final AlertDialog.Builder builder;
    private final Context context;
    private final ImageView closeButton;
    private final Button cancelButton;
    /**
     * These static fields are replaced by each new instance, so both the static methods and
     * showMessage act on the latest dialog built.
     */
    static LinearLayout contentView;
    static TextView messageView;
    static AlertDialog dialog;

    public PromptDialog(Context context) {

        // if there's a prompt dialog on the screen dismiss it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        builder = new AlertDialog.Builder(context);
        this.context = context;
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.common_prompt, null);
        closeButton = (ImageView) contentView.findViewById(R.id.closeButton);
        messageView = (TextView) contentView.findViewById(R.id.msg);
        cancelButton = (Button) contentView.findViewById(R.id.cancel);

        builder.setView(contentView);
        dialog = builder.create();
    }

    /**
     * dialog is not cleared here, so dismissIfMessage can still compare against the last message
     * shown.
     */
    public static void dismissAll() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void dismissIfMessage(String msg) {
        if (dialog == null)
            return;
        else {
            // The text must match exactly, including case; any other message leaves the dialog
            // open.
            if (messageView.getText().toString().equals(msg)) {
                dialog.dismiss();
            }
        }
    }

    public static void dismiss(String msg) {
        dismissIfMessage(msg);
    }

    public void showMessage(String msg, boolean cancelable) {
        messageView.setText(msg);
        dialog.setCancelable(cancelable);
        dialog.show();
        // The close image is hidden after each show through this method.
        closeButton.setVisibility(View.GONE);
    }

}
