package com.zaltatra.mishomote.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.zaltatra.mishomote.MainActivity;
import com.zaltatra.mishomote.R;
import com.zaltatra.mishomote.ViewPostActivity;

/**
 * Asks whether to pause or resume notifications for the current post. "OK" calls
 * pauseNotifications() on the activity that showed it (MainActivity, ViewPostActivity or
 * profile.ViewPostActivity), which toggles the post's paused field.
 */
public class PauseNotificationsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_pause_notifications_title)
                .setMessage(R.string.dialog_pause_notifications_message)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).pauseNotifications();
                    else if (getActivity() instanceof ViewPostActivity)
                        ((ViewPostActivity) getActivity()).pauseNotifications();
                    else if (getActivity() instanceof com.zaltatra.mishomote.profile.ViewPostActivity)
                        ((com.zaltatra.mishomote.profile.ViewPostActivity) getActivity()).pauseNotifications();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
