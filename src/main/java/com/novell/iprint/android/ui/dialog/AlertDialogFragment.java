/*
 * Builds a themed AlertDialog from resource ids and a message string kept in the fragment's
 * argument Bundle, so the same arguments can rebuild it later. Button clicks and cancels go to an
 * AlertDialogListener picked by a set order: first a fragment found by a positive id, then a
 * fragment found by tag, and otherwise the hosting activity. The listener gets the dialogId, so
 * one listener can tell several dialogs apart. The two factories differ only in whether the target
 * is saved as frag_id or as frag_tag.
 */
package com.novell.iprint.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.novell.iprint.android.R;

/**
 * Universal Alert Dialog, a non-positive value skips the title, icon, negative button or layout.
 *
 */
public class AlertDialogFragment
        extends DialogFragment {


    /**
     * This factory never writes frag_tag, so onCreateDialog reads the tag as null. A non-positive
     * fragId, such as -1, therefore sends clicks to the activity.
     */
    public static AlertDialogFragment newInstance(int fragId, int dialogId, int icon, int title,
                                                  String message, int positiveButton,
                                                  int negativeButton, int fragLayoutId) {

        AlertDialogFragment afd = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("frag_id", fragId);
        args.putInt("title", title);
        args.putInt("dialog_id", dialogId);
        args.putInt("icon", icon);
        args.putString("message", message);
        args.putInt("positive_button", positiveButton);
        args.putInt("negative_button", negativeButton);
        args.putInt("frag_layout_id", fragLayoutId);
        afd.setArguments(args);
        return afd;
    }

    /**
     * frag_id is never written here, so it falls back to the -1 default when read and the tag
     * decides the target. A null tag sends clicks to the activity.
     */
    public static AlertDialogFragment newInstance(String fragTag, int dialogId, int icon, int title,
                                                  String message, int positiveButton,
                                                  int negativeButton, int fragLayoutId) {

        AlertDialogFragment afd = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("frag_tag", fragTag);
        args.putInt("title", title);
        args.putInt("dialog_id", dialogId);
        args.putInt("icon", icon);
        args.putString("message", message);
        args.putInt("positive_button", positiveButton);
        args.putInt("negative_button", negativeButton);
        args.putInt("frag_layout_id", fragLayoutId);
        afd.setArguments(args);
        return afd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // The -1 default covers dialogs made by the tag factory, which does not store frag_id.
        final int fragId = args.getInt("frag_id", -1);
        final String fragTag = args.getString("frag_tag");

        int title = args.getInt("title");
        final int dialogId = args.getInt("dialog_id");
        String message = args.getString("message");
        int positiveButton = args.getInt("positive_button");
        int negativeButton = args.getInt("negative_button");
        int icon = args.getInt("icon");
        int fragLayoutId = args.getInt("frag_layout_id");
        AlertDialog.Builder alertDialogBuilder
                = new AlertDialog.Builder(getActivity(), R.style.AppTheme_iPrintAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

                    // The listener is looked up when the button is clicked, so it is whatever
                    // fragment is attached under that id or tag at that moment.
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {

                        dialog.dismiss();

                        AlertDialogListener dialogListener=null;
                        // Example: fragId 5 with tag "x" uses the id lookup, fragId -1 with tag
                        // "x" uses the tag lookup, and fragId -1 with a null tag uses the
                        // activity.
                        if (fragId > 0) {

                            dialogListener = (AlertDialogListener) getActivity()
                                    .getSupportFragmentManager().findFragmentById(fragId);
                        } else if (fragTag != null) {

                            dialogListener = (AlertDialogListener) getActivity()
                                    .getSupportFragmentManager().findFragmentByTag(fragTag);

                        } else {

                            dialogListener = (AlertDialogListener) getActivity();

                        }

                        dialogListener.onPositiveClick(AlertDialogFragment.this, dialogId);
                    }
                });

        // A positive layout id is inflated with no parent and placed in the dialog below the
        // message.
        if (fragLayoutId > 0) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View frag = inflater.inflate(fragLayoutId, null);
            alertDialogBuilder.setView(frag);
        }

        // A non-positive value such as -1 leaves the dialog with only the positive button.
        if (negativeButton > 0) {

            alertDialogBuilder.setNegativeButton(negativeButton,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();

                            AlertDialogListener dialogListener = null;

                            if (fragId > 0) {

                                dialogListener = (AlertDialogListener) getActivity()
                                        .getSupportFragmentManager().findFragmentById(fragId);

                            } else if (fragTag != null) {

                                dialogListener = (AlertDialogListener) getActivity()
                                        .getSupportFragmentManager().findFragmentByTag(fragTag);

                            } else {

                                dialogListener = (AlertDialogListener) getActivity();

                            }

                            dialogListener.onNegativeClick(AlertDialogFragment.this, dialogId);
                        }
                    });
        }

        // A title or icon of 0 or less is skipped, so the dialog has no header for it.
        if (title > 0) {

            alertDialogBuilder.setTitle(title);

        }

        if (icon > 0) {

            alertDialogBuilder.setIcon(icon);

        }

        final Dialog dialog = alertDialogBuilder.create();
        // The back key can cancel the dialog and so reaches onCancel, but a touch outside it does
        // not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Finds the listener in the same order as the buttons do. A cancel counts as a negative click
     * when a negative button exists and as a positive click otherwise, so backing out of a
     * single-button dialog is reported as accepting it.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Bundle args = getArguments();
        final int fragId = args.getInt("frag_id", -1);
        final String fragTag = args.getString("frag_tag");
        int dialogId = args.getInt("dialog_id");
        int negativeButton = args.getInt("negative_button");
        dialog.dismiss();

        AlertDialogListener dialogListener = null;

        if (fragId > 0) {

            dialogListener = (AlertDialogListener) getActivity().getSupportFragmentManager()
                    .findFragmentById(fragId);
        } else if (fragTag != null) {

            dialogListener = (AlertDialogListener) getActivity().getSupportFragmentManager()
                    .findFragmentByTag(fragTag);

        } else {

            dialogListener = (AlertDialogListener) getActivity();

        }

        if (negativeButton > 0) {

            dialogListener.onNegativeClick(this, dialogId);

        } else {

            dialogListener.onPositiveClick(this, dialogId);
        }
    }

    /**
     * AlertDialogFragment reports its button clicks only to the fragment or activity that
     * implements this interface.
     */
    public interface AlertDialogListener {

        /**
         * Gets the dialog instance and the dialogId given to newInstance, so a caller can read
         * values such as getTitleId.
         */
        void onPositiveClick(AlertDialogFragment dialog, int dialogId);

        public void onNegativeClick(AlertDialogFragment dialog, int dialogId);
    }

    /**
     * Returns the title resource id as it was stored at creation. A value of 0 or less means no
     * title was shown.
     */
    public int getTitleId() {

        return getArguments().getInt("title");
    }

}
