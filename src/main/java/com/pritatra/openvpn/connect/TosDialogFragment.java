/*
 * Shows the terms of service in a dialog with an optional email opt-in checkbox and an error line.
 * onCreateDialog builds the dialog and restores any error text saved by onSaveInstanceState.
 * onStart loads the terms into a WebView and takes over the positive button. A tap records
 * acceptance locally, starts AcceptTosTask to send it to the server, and dismisses the dialog.
 * When the task returns 0 it records acceptance again and sends the TOS_ACCEPTED local broadcast;
 * any other result goes to showError, which does nothing once the dialog is gone.
 */
package com.pritatra.openvpn.connect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.rest.TosRestClient;

public class TosDialogFragment extends DialogFragment {
    public final static String CLASS_NAME = "com.pritatra.openvpn.connect.TosDialogFragment";

    /**
     * Action of the local broadcast sent after the server returns 0 for the acceptance.
     */
    public static String tosAcceptedAction = "TOS_ACCEPTED";
    private static final String ERROR_KEY = CLASS_NAME + ".error";

    /**
     * Set to this fragment in onCreateDialog so the inner task can dismiss it.
     */
    private DialogFragment dialogFragment;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogFragment = this;

        View tosView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tos, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.create();

        builder.setTitle(R.string.tos_title);
        builder.setView(tosView);

        // Error text is restored only when a non-empty value was saved, so the error line keeps
        // its default state otherwise.
        if (savedInstanceState != null) {
            CharSequence errorText = savedInstanceState.getCharSequence(ERROR_KEY);
            if (errorText != null && errorText.length() > 0) {
                TextView errorView = tosView.findViewById(R.id.accept_tos_error);
                errorView.setText(errorText);
                errorView.setVisibility(View.VISIBLE);
            }
        }

        // Click handling is replaced in onStart so the dialog is not auto-dismissed
        builder.setPositiveButton(R.string.tos_read, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        // ADJUST_RESIZE shrinks the dialog window when the soft keyboard appears instead of
        // covering it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The work below runs after super.onStart because the dialog's buttons only exist once the
        // dialog is shown.
        AlertDialog dialog = (AlertDialog) getDialog();

        // Set up checkbox, error text and terms view
        final CheckBox optInCheckBox = dialog.findViewById(R.id.chk_email_optin);
        final TextView errorView = dialog.findViewById(R.id.accept_tos_error);

        WebView tosWebView = dialog.findViewById(R.id.tos_webview);
        String tosdata = getResources().getString(R.string.tosdata);
        // The terms are an HTML string resource loaded straight into the WebView.
        tosWebView.loadData(tosdata, "text/html", "UTF-8");

        // INVISIBLE hides the checkbox on the free tier but keeps its space in the layout.
        if (MyApp.isFreeTier()) {
            optInCheckBox.setVisibility(View.INVISIBLE);
        } else {
            optInCheckBox.setVisibility(View.VISIBLE);
        }

        // color the positive button
        Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okBtn.setBackgroundColor(getResources().getColor(R.color.darkorange));
        // override the button's behavior
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                errorView.setText(null);
                errorView.setVisibility(View.INVISIBLE);

                MyApp.acceptTos();
                boolean emailOptIn = false;
                // On the free tier the checkbox is never read, so opt-in is always sent as false.
                if (!MyApp.isFreeTier())
                    emailOptIn = optInCheckBox.isChecked();

                AcceptTosTask task = new AcceptTosTask(emailOptIn);
                task.execute();

                dismiss();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        AlertDialog dialog = (AlertDialog) getDialog();
        TextView errorView = dialog.findViewById(R.id.accept_tos_error);

        // Only a visible error is saved, which matches the non-empty check on restore.
        if (errorView.getVisibility() == View.VISIBLE) {
            icicle.putCharSequence(ERROR_KEY, errorView.getText());
        }
    }

    public void showError(int errorString) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // The dialog may already be gone when the result arrives
        if (dialog == null) {
            return;
        }
        TextView errorView = dialog.findViewById(R.id.accept_tos_error);

        errorView.setText(errorString);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the server call off the main thread and returns its integer result code to the main
     * thread.
     */
    private class AcceptTosTask extends AsyncTask<Boolean, Void, Integer> {
        private final Boolean optIn;

        public AcceptTosTask(Boolean optIn) {
            this.optIn = optIn;
        }

        @Override
        protected Integer doInBackground(Boolean... params) {
            return acceptTos(params);
        }

        protected Integer acceptTos(Boolean... optIn) {
            TosRestClient client = new TosRestClient();
            // The opt-in sent is the value given to the constructor; execute() is called with no
            // arguments, so params carries nothing.
            return client.acceptTos(MyApp.getAccount().getUsername(), MyApp.getAccount().getPassword(), this.optIn);
        }

        protected void onAcceptResult(Integer result) {
            // A result of 0 counts as success, and any other code shows the error string.
            if (result == 0) {
                MyApp.acceptTos();
                dialogFragment.dismiss();
                // The broadcast goes through the application context, so it is sent even after
                // this fragment has left its activity.
                LocalBroadcastManager.getInstance(MyApp.getAppContext()).sendBroadcast(new Intent(tosAcceptedAction));
            } else {
                showError(R.string.error_accepting_tos);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            onAcceptResult(result);
        }
    }
}
