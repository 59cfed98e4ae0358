/*
 * A plain confirm dialog that holds no post data and leaves the whole save to the host activity's
 * own saveChanges().
 */
package com.zaltatra.mishomote.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zaltatra.mishomote.EditPostActivity;
import com.zaltatra.mishomote.R;

/**
 * Asks whether to save the edits to the current post. "Save" calls saveChanges() on the
 * activity that showed it (EditPostActivity or profile.EditPostActivity).
 */
public class SaveEditsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel has a null listener, so it only dismisses the dialog and the edits stay unsaved
        // on the host screen.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_save_edits_title)
                .setMessage(R.string.dialog_save_edits_message)
                .setPositiveButton(R.string.dialog_save, (dialog, which) -> {
                    // Two classes are named EditPostActivity, so the profile one is fully
                    // qualified. From a host of any other class, Save only closes the dialog.
                    if (getActivity() instanceof EditPostActivity)
                        ((EditPostActivity) getActivity()).saveChanges();
                    else if (getActivity() instanceof com.zaltatra.mishomote.profile.EditPostActivity)
                        ((com.zaltatra.mishomote.profile.EditPostActivity) getActivity()).saveChanges();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
