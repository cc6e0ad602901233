/*
 * Shows a dialog titled with the help action's string and holding the help text, with an OK button
 * whose null listener just closes it.
 */
package ru.sysazo.lp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class HelpFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_help)
                .setMessage(R.string.help)
                .setPositiveButton("OK", null)
                .create();
    }
}
