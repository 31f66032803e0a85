package com.novell.iprint.android.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.novell.iprint.android.R;

import java.lang.reflect.Field;

/**
 * This class is the fragment for Number Picker  dialog
 */
public class NumberPickerDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read later by the OK handler, the show listener and
     * onSaveInstanceState.
     */
    private NumberPicker np;
    /**
     * Key to bundle instance state parameters for number picker
     */
    private static final String BUNDLE_INSTANCE_CURRENT_NUMBER = "instance.value.current.number";

    private static final String FRAG_ID = "frag_id";

    private static final String BUNDLE_KEY_TITLE = "title";

    private static final String BUNDLE_KEY_MAXNUM = "maxNum";

    private static final String BUNDLE_KEY_MINNUM = "minNum";

    private static final String BUNDLE_KEY_CURRENTNUM = "currentNum";

    /**
     * Implement the below interface in the calling Fragment so that this fragment can return the selection back to the caller.
     */
    public interface OnNumberSelectedListener {
        void onNumberSelected(NumberPickerDialogFragment numberPickerDialogFragment, int value);
    }

    /**
     * This creates a new instance of the NumberPickerDialogFragment
     * @return The NumberPickerDialogFragment
     */
    public static NumberPickerDialogFragment newInstance(int fragId, int textId, int minNum, int maxNum, int currentNum) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();

        Bundle args = new Bundle();
        args.putInt(FRAG_ID, fragId);
        args.putInt(BUNDLE_KEY_TITLE, textId);
        args.putInt(BUNDLE_KEY_MAXNUM, maxNum);
        args.putInt(BUNDLE_KEY_MINNUM, minNum);
        args.putInt(BUNDLE_KEY_CURRENTNUM, currentNum);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This method should create the AlertDialog and returns the AlertDialog object.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int fragId = args.getInt(FRAG_ID);
        int title = args.getInt(BUNDLE_KEY_TITLE);
        int maxNum = args.getInt(BUNDLE_KEY_MAXNUM);
        int minNum = args.getInt(BUNDLE_KEY_MINNUM);
        int currentNum = args.getInt(BUNDLE_KEY_CURRENTNUM);

        // A value saved in the bundle takes priority over the currentNum argument.
        if (savedInstanceState != null) {
            currentNum = savedInstanceState.getInt(BUNDLE_INSTANCE_CURRENT_NUMBER);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_iPrintAlertDialogStyle)
                .setTitle(title);

        View v = View.inflate(getActivity(), R.layout.dialog_number_picker, null);
        np = v.findViewById(R.id.numberPicker);

        // The bounds come straight from the arguments, and the picker rejects a negative bound.
        np.setMaxValue(maxNum);
        np.setMinValue(minNum);
        np.setValue(currentNum);
        // Scrolling stops at the bounds instead of wrapping from max back to min.
        np.setWrapSelectorWheel(false);

        modifyNumberPickerSelectionDivider(np);

        builder.setView(v);

        // Add action buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // With a fragId of 0 or less, OK only closes the dialog and no value is reported.
                if (fragId > 0) {
                    int npValue = np.getValue();

                    // Take the value typed into the picker's edit field if it still has focus
                    View numberPicker = np.findFocus();

                    // While the picker's edit field still has focus, the typed text may not yet be
                    // the picker's value, so it is read directly. It is parsed as is, without the
                    // picker's range. Text that is no number, such as an emptied field, keeps the
                    // picker's value.
                    if (numberPicker != null && (numberPicker instanceof EditText)) {
                        try {
                            npValue = Integer.valueOf(((EditText) numberPicker).getText().toString());
                        } catch (NumberFormatException e) {
                            npValue = np.getValue();
                        }
                    }


                    // The listener is the fragment with fragId, which must implement
                    // OnNumberSelectedListener. If no fragment is found, nothing is reported.
                    NumberPickerDialogFragment.OnNumberSelectedListener listener =
                            (OnNumberSelectedListener) getActivity().getSupportFragmentManager().findFragmentById(fragId);

                    if (listener != null) {
                        listener.onNumberSelected(NumberPickerDialogFragment.this,
                                npValue);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);

        Dialog d = builder.create();

        // Clears focus once the dialog is shown, so the embedded edit field does not start out
        // focused.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Clear focus on number picker
                View numberPicker = np.findFocus();
                if (numberPicker != null) {
                    numberPicker.clearFocus();
                }
            }
        });

        return d;
    }

    /**
     * Modifies the divider that is displayed above and below the currently selected value in the number picker.
     * @param np The Number Picker member of the dialog
     */
    private void modifyNumberPickerSelectionDivider(NumberPicker np) {
        // Sets a private NumberPicker field found by name through reflection. If no field has that
        // name, the default divider stays, and an access failure is only printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if(pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(
                            np,
                            ResourcesCompat.getDrawable(
                                    getActivity().getResources(),
                                    R.drawable.numberpicker_selection_divider,
                                    null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saves the current picker value, which onCreateDialog later uses in place of the
        // currentNum argument.
        super.onSaveInstanceState(savedInstanceState);

        // save number picker values
        savedInstanceState.putInt(BUNDLE_INSTANCE_CURRENT_NUMBER, np.getValue());
    }
}
