package com.novell.iprint.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.novell.iprint.android.R;

/**
 * This class is the fragment for List dialog
 */
public class ListDialogFragment extends DialogFragment {
    /**
     * Key to bundle parameters
     */
    private static final String BUNDLE_KEY_DIALOG_ID = "dialog_id";
    /**
     * Key to bundle parameters
     */
    private static final String BUNDLE_KEY_CHECKED_ITEM_INDEX = "checked_item_index";
    /**
     * Key to bundle parameters
     */
    private static final String BUNDLE_KEY_ITEMS = "items_res_id";

    /**
     * Not saved in the bundle. After recreation it is null until set again, and a selection then
     * only dismisses the dialog.
     */
    private OnSelectedOptionListener onSelectedOptionListener;

    /**
     * This creates a new instance of the ListDialog Fragment
     * @return The ListDialogFragment
     */
    public static ListDialogFragment newInstance(int dialogId, int itemsResId, int checkedItem) {
        // checkedItem is the preselected position in the array resource. -1 selects nothing.
        ListDialogFragment f = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_DIALOG_ID, dialogId);
        args.putInt(BUNDLE_KEY_ITEMS, itemsResId);
        args.putInt(BUNDLE_KEY_CHECKED_ITEM_INDEX, checkedItem);
        f.setArguments(args);
        return f;
    }

    /**
     * This method should create the AlertDialog and returns the AlertDialog object.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final Bundle args = getArguments();

        final int dialogId = args.getInt(BUNDLE_KEY_DIALOG_ID);
        int checkedItem = args.getInt(BUNDLE_KEY_CHECKED_ITEM_INDEX);
        int itemsResId = args.getInt(BUNDLE_KEY_ITEMS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_iPrintAlertDialogStyle);

        builder.setSingleChoiceItems(itemsResId, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // Tapping an item closes the dialog at once, so no confirm button is needed. The
                // listener receives the tapped position.
                dialog.dismiss();
                if (onSelectedOptionListener != null) {
                    onSelectedOptionListener.onClick(ListDialogFragment.this, dialogId, item);
                }
            }
        });
        return builder.create();
    }

    /**
     * Listener for option selection from list
     * @param onSelectedOptionListener
     */
    public void setOnSelectedOptionListener(OnSelectedOptionListener onSelectedOptionListener) {
        this.onSelectedOptionListener = onSelectedOptionListener;
    }

    public interface OnSelectedOptionListener {
        /**
         * Notify the selected option to registered listener
         * @param listDialogFragment {@link ListDialogFragment}
         * @param dialogId DialogID used to distinguish between multiple dialogs from the listener
         * @param whichButton the Position within the list of selected option
         */
        void onClick(ListDialogFragment listDialogFragment, int dialogId, int whichButton);
    }
}
