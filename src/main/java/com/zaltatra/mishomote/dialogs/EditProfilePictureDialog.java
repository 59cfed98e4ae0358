package com.zaltatra.mishomote.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.profile.EditProfileActivity;

/**
 * Offers the two profile picture choices of R.array.profile_picture_options: choose from the
 * gallery (openGallery()) or remove the picture (removeProfilePicture()) on
 * profile.EditProfileActivity. The activity dismisses this dialog itself once the picture is
 * removed or a gallery pick returns, so a choice leaves the dialog open.
 */
public class EditProfilePictureDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_profile_picture_title)
                .setItems(R.array.profile_picture_options, null)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();

        // An items listener set on the builder would dismiss the dialog on every choice, so the
        // list's own listener is set instead.
        dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            EditProfileActivity activity = (EditProfileActivity) getActivity();
            if (position == 0)
                activity.openGallery();
            else
                activity.removeProfilePicture();
        });
        return dialog;
    }
}
