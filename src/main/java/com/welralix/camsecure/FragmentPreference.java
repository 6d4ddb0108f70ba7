/*
 * Main settings screen: start and stop delays, a noise level, and front and back width and height.
 * onCreateView shows the stored values of a Preference as text. onButton parses them back on OK
 * and saves only if all seven parse, shows an asset help text on Help, and closes the screen after
 * OK and Cancel. The Preference field is shared between the two methods and is replaced when
 * parsing fails.
 */
package com.welralix.camsecure;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

public class FragmentPreference extends Fragment {

    private View mView;
    /**
     * Replaced by a freshly loaded instance when OK hits unparsable input, so a half-updated
     * object is never saved.
     */
    private Preference preference;
    AlertDialog.Builder dialogHelp;
    TextView tvHelp;
    private View dialogViewHelp;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the container argument is ignored.
        mView = View.inflate(getContext(),R.layout.settings_main, null);

        // Cancel has no case in onButton and only closes the screen.
        setClick(mView.findViewById(R.id.btOk));
        setClick(mView.findViewById(R.id.btCancel));
        setClick(mView.findViewById(R.id.btHelp));

        // Описание параметров
        dialogViewHelp = getLayoutInflater().inflate(R.layout.dialog_help, null);
        // Inflated once and reattached to a new dialog on each Help press.
        tvHelp = dialogViewHelp.findViewById(R.id.tvHelp);
        tvHelp.setMovementMethod(new ScrollingMovementMethod());

        dialogHelp = new AlertDialog.Builder(Objects.requireNonNull(getContext()))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { }});
        // The built dialog is unused; show() creates another.
        dialogHelp.create();

        // Requires an attached activity; requireActivity throws otherwise.
        preference = new Preference(requireActivity());

        // Numbers are shown with String.valueOf, so a double noise level of 2 appears as "2.0" and
        // parses back to 2.0.
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etDelayStart)))
                .setText(String.valueOf(preference.delayStart));
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etDelayStop)))
                .setText(String.valueOf(preference.delayStop));
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etNoiseLevel)))
                .setText(String.valueOf(preference.noiseLevel));
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFrontWidth)))
                .setText(String.valueOf(preference.frontWidth));
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFrontHeight)))
                .setText(String.valueOf(preference.frontHeight));
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etBackWidth)))
                .setText(String.valueOf(preference.backWidth));
        Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etBackHeight)))
                .setText(String.valueOf(preference.backHeight));

        return mView;
    }

    private void setClick(Button bt) {
        bt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onButton(v); }
        });
    }

    private void onButton(View v) {
        switch (v.getId()) {
            case R.id.btOk:
                // Each field must hold a number. Empty or non-numeric text throws
                // NumberFormatException: nothing is saved, the stored values are loaded again and
                // the screen stays open. Integer fields take no decimal point, so "1.5" fails.
                try {
                    // Fields are assigned one by one. With "10" for start and "abc" for stop,
                    // delayStart becomes 10 before the throw, which is why the object is thrown
                    // away below.
                    preference.delayStart = Integer.parseInt(Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etDelayStart)))
                            .getText().toString());
                    preference.delayStop = Integer.parseInt(Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etDelayStop)))
                            .getText().toString());
                    // Unlike the integer fields, this also accepts decimals and exponent forms
                    // such as "1e2".
                    preference.noiseLevel = Double.parseDouble(Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etNoiseLevel)))
                            .getText().toString());
                    preference.frontWidth = Integer.parseInt(Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFrontWidth)))
                            .getText().toString());
                    preference.frontHeight = Integer.parseInt(Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etFrontHeight)))
                            .getText().toString());
                    preference.backWidth = Integer.parseInt(Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etBackWidth)))
                            .getText().toString());
                    preference.backHeight = Integer.parseInt(Objects.requireNonNull(((TextInputEditText) mView.findViewById(R.id.etBackHeight)))
                            .getText().toString());
                } catch (NumberFormatException e) {
                    // The text fields keep the user's input and no message is shown; pressing OK
                    // again parses them again.
                    preference = new Preference(requireActivity());
                    return;
                }
                // Reached only after all seven values parsed.
                preference.save();
                break;
            case R.id.btHelp:
                if (dialogViewHelp.getParent() != null)
                    ((ViewGroup) dialogViewHelp.getParent()).removeView(dialogViewHelp);
                // A helper is created on each press just to read the help asset.
                SomeMethods sm = new SomeMethods(getContext());
                String s = sm.readAssetsFile(C.ASSETS_HELP_MAIN);
                tvHelp.setText(s);
                dialogHelp.setView(dialogViewHelp);
                dialogHelp.show();
                // Skips the back press so the settings stay open behind the help dialog.
                return;
        }

        // Reached after OK and Cancel; Help keeps the screen open behind its dialog.
        requireActivity().onBackPressed();
    }
}
