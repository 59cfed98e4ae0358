package com.zaltatra.mishomote.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zaltatra.mishomote.R;

/**
 * Greets a user who follows nobody yet with the "name" argument. "OK" only closes it.
 */
public class WelcomeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String name = getArguments().getString("name");

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_welcome_title, name))
                .setMessage(R.string.dialog_welcome_message)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }
}
