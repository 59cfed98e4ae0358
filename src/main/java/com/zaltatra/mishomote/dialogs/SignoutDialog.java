/*
 * A one-step confirmation that keeps no state; the sign-out itself happens in MainActivity.
 */
package com.zaltatra.mishomote.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;

/**
 * Asks whether to sign out. "Sign out" calls signout() on MainActivity.
 */
public class SignoutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This dialog must be shown from MainActivity: the cast is unchecked, so another host
        // would throw ClassCastException when Sign out is pressed.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_signout_title)
                .setMessage(R.string.dialog_signout_message)
                .setPositiveButton(R.string.dialog_signout,
                        (dialog, which) -> ((MainActivity) getActivity()).signout())
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
