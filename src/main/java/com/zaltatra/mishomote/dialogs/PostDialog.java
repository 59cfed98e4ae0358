package com.zaltatra.mishomote.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zaltatra.mishomote.CompletePostActivity;
import com.zaltatra.mishomote.EditPostActivity;
import com.zaltatra.mishomote.R;

/**
 * Lets the user pick an artwork type from R.array.artwork_types. The chosen string goes to
 * updateArtworkType(String) on the activity that showed it (CompletePostActivity,
 * EditPostActivity or profile.EditPostActivity). Cancelling calls cancelOnClick() on the
 * activities that have it; root EditPostActivity has none, so there the dialog just closes.
 */
public class PostDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] types = getResources().getStringArray(R.array.artwork_types);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_artwork_type_title)
                .setItems(types, (dialog, which) -> {
                    if (getActivity() instanceof CompletePostActivity)
                        ((CompletePostActivity) getActivity()).updateArtworkType(types[which]);
                    else if (getActivity() instanceof EditPostActivity)
                        ((EditPostActivity) getActivity()).updateArtworkType(types[which]);
                    else if (getActivity() instanceof com.zaltatra.mishomote.profile.EditPostActivity)
                        ((com.zaltatra.mishomote.profile.EditPostActivity) getActivity()).updateArtworkType(types[which]);
                })
                // Cancel goes through onCancel, like back and a touch outside the dialog.
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() instanceof CompletePostActivity)
            ((CompletePostActivity) getActivity()).cancelOnClick();
        else if (getActivity() instanceof com.zaltatra.mishomote.profile.EditPostActivity)
            ((com.zaltatra.mishomote.profile.EditPostActivity) getActivity()).cancelOnClick();
    }
}
