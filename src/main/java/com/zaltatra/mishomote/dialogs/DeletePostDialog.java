/*
 * Builds a plain confirm dialog whose only job is to route the Delete choice back to the host
 * activity; the dialog keeps no post data of its own, so the host must already know which post is
 * current.
 */
package com.zaltatra.mishomote.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.ViewPostActivity;

/**
 * Asks whether to delete the current post. "Delete" calls deletePost() on the activity that
 * showed it (MainActivity, ViewPostActivity or profile.ViewPostActivity).
 */
public class DeletePostDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel is given a null listener, so it only dismisses the dialog and nothing is deleted.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_delete_post_title)
                .setMessage(R.string.dialog_delete_post_message)
                .setPositiveButton(R.string.dialog_delete, (dialog, which) -> {
                    // Hosts are matched by class in this order. Two classes share the simple name
                    // ViewPostActivity, so the profile one is written fully qualified. From any
                    // other host, Delete only closes the dialog.
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).deletePost();
                    else if (getActivity() instanceof ViewPostActivity)
                        ((ViewPostActivity) getActivity()).deletePost();
                    else if (getActivity() instanceof com.zaltatra.mishomote.profile.ViewPostActivity)
                        ((com.zaltatra.mishomote.profile.ViewPostActivity) getActivity()).deletePost();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
