/*
 * Shows a login dialog that activates the application and reports the outcome. show() builds the
 * dialog once and reuses it afterwards. Its Activate button stores the account name, tags crash
 * reports with it and calls ActivationManager.activateApplication with this object as the
 * callback, so the result arrives in onDownloadFinished. That method maps the status code either
 * to a success toast plus the listener's onActivationSuccess, or to an HTML error message shown by
 * showErrorDialog. The error dialog's Continue button calls show() again so the user can retry.
 */
package mingli.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import velsatro.app.AppGlobals;
import velsatro.app.Application;
import velsatro.utils.MingliLibUtils;

import mingli.library.R;
import mingli.sync.activation.ActivationManager;
import mingli.sync.preferences.MainPrefs;
import mingli.sync.preferences.MingliLibPreferences;

import org.acra.ACRA;

public class ActivationDialog implements ActivationManager.OnDownload {

    protected Activity mActivity;
    protected ActivationDialogListener mListener;
    /**
     * Created on the first show() and kept, so later calls redisplay the same views with whatever
     * the user already typed.
     */
    private AlertDialog mDialog;

    public ActivationDialog(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onDownloadFinished(final Pair<Integer, String> status) {
        int code = status.first;
        String message = status.second;
        String err = null;

        if (code == 424) {
            err = mActivity.getResources().getString(R.string.activate_request_failure);
            if (message.length() > 0) {
                err += "<br>" + message;
            }
        } else if (code < 300 && MingliLibPreferences.getInstance().isAppActivated()) {
            Toast.makeText(mActivity, R.string.activate_success, Toast.LENGTH_SHORT).show();
            if (mListener!= null) {
                mListener.onActivationSuccess();
            }
        } else if (code == 401) {
            err = mActivity.getResources().getString(R.string.activate_unauthorized);
        } else if (code == 402) {
            err = String.format(mActivity.getResources().getString(R.string.activate_payment_required),
                    Application.instance().getApplicationName());
        } else if (code == 2 || code == 1) {
            err = message;
        } else {
            err = mActivity.getResources().getString(R.string.activate_undefined_error);
            // Appends the detail and the code: message "x" with code 200 gives "<br>x (200)" after
            // the generic text, and "<br>" becomes a line break because showErrorDialog parses the
            // message as HTML.
            if (message.length() > 0) {
                err += String.format("<br>%s (%s)", message, code);
            }
        }

        if (err != null) {
            showErrorDialog(err);
        }
    }

    public void show() {
        if (mDialog != null) {
            mDialog.show();
        } else {
            View layout = mActivity.getLayoutInflater().inflate(R.layout.dialog_activation, null);
            TextView contentTextView = (TextView) layout.findViewById(android.R.id.content);
            Spanned spanned = Html.fromHtml(mActivity.getResources().getString(R.string.activate_content));
            // The resource text is parsed as HTML, stripped of trailing whitespace and then used
            // as a format pattern with the application name as its argument.
            contentTextView.setText(
                    String.format(MingliLibUtils.trimTrailingWhitespace(spanned).toString(),
                            Application.instance().getApplicationName()));
            MovementMethod movementMethod = LinkMovementMethod.getInstance();
            contentTextView.setMovementMethod(movementMethod);
            TextView imei = (TextView) layout.findViewById(R.id.imeisv);
            String id = AppGlobals.getDeviceId(mActivity);
            String imei1 = mActivity.getResources().getString(R.string.label_imei) + " " + id;
            imei.setText(imei1);
            final EditText txtUsername = (EditText) layout.findViewById(R.id.txt_username);
            final EditText txtPassword = (EditText) layout.findViewById(R.id.txt_password);

            AlertDialog.Builder activationDialog = new AlertDialog.Builder(mActivity);
            activationDialog
                    .setPositiveButton(mActivity.getResources().getString(R.string.button_buy), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Replaced after show() so the dialog stays open
                        }
                    })
                    .setNegativeButton(mActivity.getResources().getString(R.string.button_activate), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String username = txtUsername.getText().toString();
                            String password = txtPassword.getText().toString();

                            // Both fields must be non-empty; otherwise no request is made and the
                            // unauthorized message is shown.
                            if (!(username.equals("")) && !(password.equals(""))) {
                                // The account name is saved with commit(), which writes
                                // synchronously, so it is stored before the request starts.
                                SharedPreferences.Editor editor = MainPrefs.getPrefs().edit();
                                editor.putString("mingli_account", username);
                                editor.commit();
                                ACRA.getErrorReporter().putCustomData("mingli_account", username);
                                ActivationManager.activateApplication(mActivity,
                                        username, password, Application.instance().getAppID(),
                                        ActivationDialog.this, Application.instance().isAlmanacPro());

                            } else {
                                showErrorDialog(mActivity.getResources().getString(R.string.activate_unauthorized));
                            }

                        }
                    })
                    .setCancelable(true)
                    .setTitle(mActivity.getResources().getString(R.string.activate_title))
                    .setView(layout);

            mDialog = activationDialog.create();
            mDialog.show();

            // getButton returns the button only once the dialog has been created, so this must
            // follow show(). A View.OnClickListener set here does not dismiss the dialog, unlike
            // the builder's listener.
            Button buyActivateButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buyActivateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivationManager.redirectToWebsite(mActivity, Application.instance().getLinkAppId());
                }
            });
        }
    }

    private void showErrorDialog(String message) {
        // Not cancelable, so the Continue button is the only way out, and it reopens the
        // activation dialog for another attempt.
        AlertDialog.Builder errDialog = new AlertDialog.Builder(mActivity);
        errDialog
                .setCancelable(false)
                .setNeutralButton(mActivity.getResources().getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        show();
                    }
                })
                .setMessage(Html.fromHtml(message));
        AlertDialog dialog = errDialog.create();
        dialog.show();
    }

    public void setActivationDialogListener(ActivationDialogListener listener) {
        mListener = listener;
    }

    /**
     * Called only from the success branch of onDownloadFinished, and only if a listener was set.
     */
    public interface ActivationDialogListener {
        public void onActivationSuccess();

    }
}
