/*
 * Builds an alert dialog from the common_alert layout with a title, a message and up to two
 * buttons. Callers call setContent for the text and cancelability, then showWithButtons to label,
 * wire and show it, and dismiss closes it. Each instance keeps its own title, message and button
 * views, but the static contentView is replaced by every new instance.
 */
package com.veldavel.meritcabsdriver.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavel.meritcabsdriver.R;
import com.veldavel.meritcabsdriver.TripEndListener;

public class ConfirmDialog {

    private final AlertDialog.Builder builder;
    private final Button okButton;
    private final Button cancelButton;
    /**
     * Static and public, so it holds the layout of the most recently constructed ConfirmDialog,
     * not necessarily the layout of this one.
     */
    public static LinearLayout contentView;
    TextView titleView;
    TextView messageView;
    AlertDialog dialog;

    public ConfirmDialog(Context context) {
        builder = new AlertDialog.Builder(context);
        contentView = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.common_alert, null);
        titleView = (TextView) contentView.findViewById(R.id.title);
        messageView = (TextView) contentView.findViewById(R.id.msg);
        okButton = (Button) contentView.findViewById(R.id.okButton);
        cancelButton = (Button) contentView.findViewById(R.id.cancel);
        builder.setView(contentView);
        // The dialog is created once here; setContent and showWithButtons only change the views it
        // already holds.
        dialog = builder.create();
    }

    public void dismiss(){
        dialog.dismiss();
    }

    public void showWithButtons(String okName,String cancelName,
                                View.OnClickListener okListener,View.OnClickListener cancelListener) {

        okButton.setText(okName);
        okButton.setOnClickListener(okListener);
        // A null cancelName hides the cancel button, and cancelListener is then not attached.
        if (cancelName != null) {
            cancelButton.setText(cancelName);
            cancelButton.setOnClickListener(cancelListener);
            cancelButton.setVisibility(View.VISIBLE);
            // Zero width with weight 1 on each of the two buttons lets the weights split the row
            // evenly between them.
            cancelButton.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            okButton.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        } else {
            cancelButton.setVisibility(View.GONE);
            // With cancel set to GONE, the OK button is the only button left, and it is given
            // weight 2.
            okButton.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        }
        okButton.requestLayout();
        cancelButton.requestLayout();
        dialog.show();
        // Runs only after show(), and passes the dialog's own context rather than the one given to
        // the constructor.
        TripEndListener.onDialogShown(dialog.getContext());
    }


    public void setContent(String title, String msg, boolean cancelable) {
        titleView.setText(title);
        messageView.setText(msg);
        // With false, the back key no longer closes the dialog; only dismiss or a button listener
        // can close it.
        dialog.setCancelable(cancelable);
    }
}
