/*
 * Settings screen for alert delivery over FTP, POST, SMS, Telegram and email, backed by a single
 * Preference object. onCreateView inflates the layout, sends every button to onButton, and makes
 * the FTP and POST boxes exclude each other. It then builds a reusable help dialog and copies the
 * stored values into the views. onButton reads the views back into that same Preference and saves
 * on OK, or restarts Google auth, or shows help. mView and preference are set only in
 * onCreateView, so onButton depends on it having run first.
 */
package com.welralix.camsecure;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

public class FragmentAlertPreference extends Fragment {

    /**
     * Root of the inflated layout, kept so onButton can look the inputs up again by id.
     */
    private View mView;
    SomeMethods sm;
    /**
     * Loaded once in onCreateView and written back on OK. Values that are not copied from the
     * views keep what was loaded and are saved unchanged.
     */
    private Preference preference;

    /**
     * One builder serves every Help press; each show() builds a new dialog around the same
     * dialogViewHelp.
     */
    AlertDialog.Builder dialogHelp;
    TextView tvHelp;
    private View dialogViewHelp;

    /**
     * Kept as fields because each listener unchecks the other box and onButton reads their state.
     */
    CheckBox cbFtp; CheckBox cbPost;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the container argument is not used.
        mView = View.inflate(getContext(),R.layout.settings_alert, null);

        // Cancel has no case in onButton, so pressing it closes the screen without saving.
        setClick(mView.findViewById(R.id.btOk));
        setClick(mView.findViewById(R.id.btCancel));
        setClick(mView.findViewById(R.id.btAuthGmail));
        setClick(mView.findViewById(R.id.btHelp));

        sm = new SomeMethods(getContext());

        cbFtp = mView.findViewById(R.id.cbFTP);
        cbPost = mView.findViewById(R.id.cbPost);

        // Логика переключения между FTP и POST
        cbFtp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Checking one box unchecks the other; unchecking does nothing, so both can be off but
            // never both on.
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { cbPost.setChecked(false); } } });

        cbPost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { cbFtp.setChecked(false); } } });

        // Описание параметров
        dialogViewHelp = getLayoutInflater().inflate(R.layout.dialog_help, null);
        // The help view is inflated once here and moved into each new dialog on every Help press.
        tvHelp = dialogViewHelp.findViewById(R.id.tvHelp);
        // Lets long help text scroll inside the TextView.
        tvHelp.setMovementMethod(new ScrollingMovementMethod());

        // The OK button has an empty listener, so pressing it only dismisses the dialog.
        dialogHelp = new AlertDialog.Builder(Objects.requireNonNull(getContext()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { }});
        // The created dialog is discarded; show() later creates its own.
        dialogHelp.create();

        // Needs the fragment to be attached, since requireActivity throws otherwise.
        preference = new Preference(requireActivity());

        // The exclusion listeners are already set, so these setChecked calls fire them.
        cbFtp.setChecked(preference.isUseFTP);
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFTPServer)))
                .setText(preference.ftpServer);
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFTPPath)))
                .setText(preference.ftpPath);
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFTPLogin)))
                .setText(preference.ftpLogin);
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFTPPassword)))
                .setText(preference.ftpPassword);

        // If both flags were stored as true, POST wins: FTP is checked first, then checking POST
        // unchecks FTP.
        cbPost.setChecked(preference.isUsePOST);
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etPostServer)))
                .setText(preference.postServer);

        ((CheckBox) mView.findViewById(R.id.cbSMS)).setChecked(preference.isUseSMS);
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etSmsNumber)))
                .setText(preference.smsNumber);
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etSMSMessage)))
                .setText(preference.smsMessage);

        ((CheckBox) mView.findViewById(R.id.cbTelegram)).setChecked(preference.isUseTelegram);
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etTelegramToken)))
                .setText(preference.telegramToken);
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etChatID)))
                .setText(preference.telegramChatId);

        Button btAuth = mView.findViewById(R.id.btAuthGmail);

        // Email is enabled and filled only after Google auth on Android 8.0 or newer, and the auth
        // button is then disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without stored Google auth, the email box and address stay as the layout defines
            // them and the auth button stays usable.
            if (preference.isAuthGoogle) {
                CheckBox cbEmail = mView.findViewById(R.id.cbEmail);
                cbEmail.setEnabled(true); cbEmail.setChecked(preference.isUseEmail);
                Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etEmailAddress)))
                        .setText(preference.emailAddress);
                btAuth.setEnabled(false);
            }
        }
        else { btAuth.setText(C.ANDROID_8_0); btAuth.setEnabled(false); }

        return mView;
    }

    /**
     * Routes a button's clicks to onButton, which tells the buttons apart by view id.
     */
    private void setClick(Button bt) {
        bt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onButton(v); }
        });
    }

    /**
     * Every button but Help reaches the back press at the end, so the screen closes after them;
     * Help keeps it open behind its dialog.
     */
    private void onButton(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                // Copies each view back into the loaded Preference; nothing is checked, so empty
                // text is stored as an empty string.
                preference.isUseFTP = cbFtp.isChecked();
                preference.ftpServer = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFTPServer)))
                        .getText().toString();
                preference.ftpPath = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFTPPath)))
                        .getText().toString();
                preference.ftpLogin = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFTPLogin)))
                        .getText().toString();
                preference.ftpPassword = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFTPPassword)))
                        .getText().toString();
                // The exclusion listeners keep at most one of isUseFTP and isUsePOST true here.
                preference.isUsePOST = cbPost.isChecked();
                preference.postServer = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etPostServer)))
                        .getText().toString();
                // Email values are read only when they were loaded, after Google auth on Android 8
                // or newer; otherwise the stored ones stay.
                if (mView.findViewById(R.id.cbEmail).isEnabled()) {
                    preference.isUseEmail = ((CheckBox) mView.findViewById(R.id.cbEmail)).isChecked();
                    preference.emailAddress = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etEmailAddress)))
                            .getText().toString();
                }
                // SMS and Telegram are read unconditionally, unlike email.
                preference.isUseSMS = ((CheckBox) mView.findViewById(R.id.cbSMS)).isChecked();
                preference.smsNumber = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etSmsNumber)))
                        .getText().toString();
                preference.smsMessage = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etSMSMessage)))
                        .getText().toString();
                preference.isUseTelegram = ((CheckBox) mView.findViewById(R.id.cbTelegram)).isChecked();
                preference.telegramToken = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etTelegramToken)))
                        .getText().toString();
                preference.telegramChatId = Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etChatID)))
                        .getText().toString();

                // Persists the whole object, including fields this screen did not change.
                preference.save();
                break;
            case R.id.btAuthGmail:
                // The tokens directory is removed before a new Auth task starts.
                SomeMethods.removeDir(sm.localFileName(C.TOKENS_DIRECTORY_PATH));
                // The screen closes right after starting Auth, without waiting for its result.
                new Auth(getContext()).execute();
                break;
            case R.id.btHelp:
                // dialogViewHelp may still sit in the previous dialog; Android rejects adding a
                // view that already has a parent, so it is detached first.
                if (dialogViewHelp.getParent() != null)
                    ((ViewGroup) dialogViewHelp.getParent()).removeView(dialogViewHelp);
                // The help text is read from assets again on each press.
                String s = sm.readAssetsFile(C.ASSETS_HELP_ALERT);
                tvHelp.setText(s);
                dialogHelp.setView(dialogViewHelp);
                dialogHelp.show();
                // Returning here skips the back press, so the settings stay open behind the
                // dialog.
                return;
        }

        requireActivity().onBackPressed();
    }
}
