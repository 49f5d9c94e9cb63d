/*
 * Builds an AlertDialog around a login and password form and passes the user's choice to optional
 * callbacks. Title and button labels are read only when get() builds the dialog, so the setters
 * must be called first. A negative button and cancel handling are added only when an abort
 * listener was given, and a positive button only when a retry listener was given. Retry hands over
 * the text typed into both fields.
 */
package com.miravel.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fif.fhomeradio.R;

public class ErrorHandler {
    private Context ctx = null;

    public interface onAbortListener {
        public void onAbort();
    }

    public interface onRetryListener {
        public void onRetry(String login, String pass);
    }


    /**
     * Either may be null; a null listener leaves its button out of the dialog.
     */
    private onRetryListener monRetryListener = null;
    private onAbortListener monAbortListener = null;

    private String dialogTitle = "";
    private String dialogPositiveButtonText = "";
    private String dialogNegativeButtonText = "";


    public ErrorHandler(Context context, onAbortListener onAbort, onRetryListener onRetry) {
        ctx = context;
        monRetryListener = onRetry;
        monAbortListener = onAbort;
    }

    /**
     * Holds the form of the dialog built last; getLogin and getPass read from it, so they must run
     * after get().
     */
    private LinearLayout prompt;

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public String getDialogPositiveButtonText() {
        return dialogPositiveButtonText;
    }

    public void setDialogPositiveButtonText(String dialogPositiveButtonText) {
        this.dialogPositiveButtonText = dialogPositiveButtonText;
    }

    public String getDialogNegativeButtonText() {
        return dialogNegativeButtonText;
    }

    public void setDialogNegativeButtonText(String dialogNegativeButtonText) {
        this.dialogNegativeButtonText = dialogNegativeButtonText;
    }

    /**
     * Each call inflates a new form and returns a new dialog that is not yet shown; the caller
     * shows it.
     */
    public AlertDialog get() {
        return showErrorMonit();
    }

    private AlertDialog showErrorMonit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(dialogTitle);

        prompt = (LinearLayout) LayoutInflater.from(ctx).inflate(
                R.layout.dialog_credentials, null);

        ((android.widget.EditText) prompt.findViewById(R.id.dialogLogin)).requestFocus();

        builder.setView(prompt);

        if (monAbortListener != null) {
            builder.setCancelable(true);

            builder.setNegativeButton(dialogNegativeButtonText, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    onAbort();
                }
            });

            // Cancelling, for example with the back key, ends the same way as the negative button:
            // dismiss, then onAbort.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();

                    onAbort();
                }
            });
        }

        if (monRetryListener != null) {
            builder.setPositiveButton(dialogPositiveButtonText, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    // The fields are read at click time, after dismiss; the form views still hold
                    // the typed text.
                    onRetry(getLogin(), getPass());
                }
            });
        }

        return builder.create();
    }

    private String getLogin() {
        return ((EditText) prompt.findViewById(R.id.dialogLogin)).getText().toString();
    }

    private String getPass() {
        return ((EditText) prompt.findViewById(R.id.dialogPass)).getText().toString();
    }

    /**
     * Public so code outside the dialog can fire the same callbacks; with no listener it does
     * nothing.
     */
    public void onRetry(String login, String pass) {
        if (monRetryListener != null) {
            monRetryListener.onRetry(login, pass);
        }
    }

    public void onAbort() {
        if (monAbortListener != null) {
            monAbortListener.onAbort();
        }
    }

}
