/*
 * Lets the user choose all pages or a start-to-end page range for printing. newInstance packs a
 * listener fragment id and an initial range into the arguments. onCreateDialog builds an
 * AlertDialog with two NumberPickers from 1 to 10000 and keeps start no higher than end. On OK it
 * reports the range, with 0 to 0 meaning all pages, to the fragment with that id in the activity's
 * support fragment manager. onSaveInstanceState stores the current range, and onCreateDialog reads
 * it back in place of the arguments.
 */
package com.novell.iprint.android.ui.page.print;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.novell.iprint.android.R;

import java.lang.reflect.Field;

public class PageRangeDialogFragment extends DialogFragment {
    /**
     * Argument keys. The two range keys are also used for the saved state, which is why
     * onCreateDialog can read either source the same way.
     */
    private static final String FRAG_ID = "frag_id";
    private static final String START_PAGE_RANGE = "start_page_range";
    private static final String END_PAGE_RANGE = "end_page_range";

    /**
     * Kept as fields so the value-change listeners, the show listener and onSaveInstanceState all
     * reach the same pickers.
     */
    private NumberPicker pageStartPicker;
    private NumberPicker pageEndPicker;

    /**
     * Implemented by the fragment whose id is passed to newInstance. A range of 0 to 0 means all
     * pages.
     */
    public interface OnPageRangeSelectedListener {
        public void onPageRangeSelected(PageRangeDialogFragment dialog, int startRange,
                                        int endRange);
    }

    /**
     * A listenerFragId of 0 or less means no listener is told. A start and end that are both
     * positive, with end not below start, preselect specific pages.
     */
    public static PageRangeDialogFragment newInstance(int listenerFragId, int startPageRange,
                                               int endPageRange) {
        final PageRangeDialogFragment pageRangeDialogFragment = new PageRangeDialogFragment();
        final Bundle args = new Bundle();

        args.putInt(FRAG_ID, listenerFragId);
        args.putInt(START_PAGE_RANGE, startPageRange);
        args.putInt(END_PAGE_RANGE, endPageRange);
        pageRangeDialogFragment.setArguments(args);

        return pageRangeDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        int listenerFragId = args.getInt(FRAG_ID);
        int startPageRange = args.getInt(START_PAGE_RANGE);
        int endPageRange = args.getInt(END_PAGE_RANGE);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppTheme_iPrintAlertDialogStyle)
                        .setTitle(R.string.page_range);
        View view = View.inflate(getActivity(), R.layout.dialog_page_range, null);

        final RelativeLayout allPagesLayout = (RelativeLayout) view.findViewById(R.id.pageRangeAllLayout);
        final LinearLayout specificPagesLayout = (LinearLayout) view.findViewById(R.id.pageRangeSpecificLayout);
        final LinearLayout pageRangeStartEndLayout = (LinearLayout) view.findViewById(R.id.pageRangeStartEndLayout);
        final ImageView pageRangeAllSelectedImgView = (ImageView) view.findViewById(R.id.pageRangeAllSelectedImgView);
        final ImageView pageRangeSpecificSelectedImgView = (ImageView) view.findViewById(R.id.pageRangeSpecificSelectedImgView);

        // After recreation the saved range replaces the arguments, so the last choice is kept.
        if (savedInstanceState != null) {
            startPageRange = savedInstanceState.getInt(START_PAGE_RANGE);
            endPageRange = savedInstanceState.getInt(END_PAGE_RANGE);
        }

        pageStartPicker = (NumberPicker) view.findViewById(R.id.pageRangeStart);
        pageEndPicker = (NumberPicker) view.findViewById(R.id.pageRangeEnd);

        // Both pickers cover pages 1 to 10000 and stop at the ends instead of wrapping around.
        pageStartPicker.setMinValue(1);
        pageStartPicker.setMaxValue(10000);
        pageStartPicker.setWrapSelectorWheel(false);
        modifyNumberPickerSelectionDivider(pageStartPicker);

        pageEndPicker.setMinValue(1);
        pageEndPicker.setMaxValue(10000);
        pageEndPicker.setWrapSelectorWheel(false);
        modifyNumberPickerSelectionDivider(pageEndPicker);

        // Only a valid range such as 3 to 7 switches the dialog to specific pages. A range of 0 to
        // 0, or 7 to 3, leaves the layout as inflated.
        if ((startPageRange > 0) && (endPageRange > 0) && (endPageRange >= startPageRange)) {
            pageRangeStartEndLayout.setVisibility(View.VISIBLE);
            pageRangeAllSelectedImgView.setVisibility(View.INVISIBLE);
            pageRangeSpecificSelectedImgView.setVisibility(View.VISIBLE);

            pageStartPicker.setValue(startPageRange);
            pageEndPicker.setValue(endPageRange);
        }

        // The two rows act as a radio pair. The visible check image records the choice, and the OK
        // handler reads it back through isShown.
        allPagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageRangeStartEndLayout.setVisibility(View.GONE);
                pageRangeAllSelectedImgView.setVisibility(View.VISIBLE);
                pageRangeSpecificSelectedImgView.setVisibility(View.INVISIBLE);
            }
        });

        specificPagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageRangeStartEndLayout.setVisibility(View.VISIBLE);
                pageRangeAllSelectedImgView.setVisibility(View.INVISIBLE);
                pageRangeSpecificSelectedImgView.setVisibility(View.VISIBLE);
            }
        });

        // Keeps start no higher than end. With end at 3, scrolling start to 5 pushes end up to 5.
        pageStartPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal > pageEndPicker.getValue()) {
                    pageEndPicker.setValue(newVal);
                }
            }
        });

        // The mirror rule for end. With start at 6, lowering end to 4 pulls start down to 4.
        pageEndPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal < pageStartPicker.getValue()) {
                    pageStartPicker.setValue(newVal);
                }
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stays 0 to 0, meaning all pages, unless the specific-pages check image is shown.
                int selectedStartRange = 0;
                int selectedEndRange = 0;
                if (pageRangeSpecificSelectedImgView.isShown()) {
                    selectedStartRange = pageStartPicker.getValue();
                    selectedEndRange = pageEndPicker.getValue();
                }
                dialog.dismiss();

                // Check for range numbers too.
                View startRangeView = pageStartPicker.findFocus();
                View endRangeView = pageEndPicker.findFocus();
                // A picker's focused text field may hold a typed number that the picker value does
                // not yet reflect, so that text is parsed. Unparsable text, or focus on anything
                // other than an EditText, falls back to the picker value.
                if ((startRangeView != null) || (endRangeView != null)) {
                    int startRange = 0;
                    int endRange = 0;
                    if (endRangeView instanceof EditText) {
                        try {
                            endRange = Integer.valueOf(((EditText)endRangeView).getText().toString());
                        } catch (NumberFormatException e) {
                            endRange = selectedEndRange;
                        }
                    } else {
                        endRange = selectedEndRange;
                    }
                    if (startRangeView instanceof EditText) {
                        try {
                            startRange = Integer.valueOf(((EditText)startRangeView).getText().toString());
                        } catch (NumberFormatException e) {
                            startRange = selectedStartRange;
                        }
                    } else {
                        startRange = selectedStartRange;
                    }
                    // Typed values replace the picker values only as a valid pair. A typed start
                    // of 4 with a picker end of 9 gives 4 to 9. A typed start of 12 with an end of
                    // 9 keeps the picker values.
                    if ((startRange > 0) && (endRange > 0) && (endRange >= startRange)) {
                        selectedEndRange = endRange;
                        selectedStartRange = startRange;
                    }
                }

                if (listenerFragId > 0) {
                    // The found fragment is cast straight to the listener interface, so the
                    // fragment with that id must implement it.
                    OnPageRangeSelectedListener listener = (OnPageRangeSelectedListener) getActivity().
                            getSupportFragmentManager().findFragmentById(listenerFragId);

                    if (listener != null) {
                        listener.onPageRangeSelected(PageRangeDialogFragment.this, selectedStartRange, selectedEndRange);
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setView(view);

        final AlertDialog dialog = builder.create();
        // Lets the back key close the dialog without calling the listener.
        dialog.setCancelable(true);

        // Clears focus from both pickers' text fields when the dialog appears, so neither picker
        // opens with its text field focused.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                View view = pageStartPicker.findFocus();
                if (view != null) {
                    view.clearFocus();
                }

                view = pageEndPicker.findFocus();
                if (view != null) {
                    view.clearFocus();
                }
            }
        });
        return dialog;
    }

    /**
     * onCreateDialog reads these saved values back in place of the arguments. With all pages
     * chosen, the pickers' parent is hidden and 0 and 0 are saved, so all pages stays chosen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean specificPages = ((View) pageStartPicker.getParent()).getVisibility() == View.VISIBLE;
        outState.putInt(START_PAGE_RANGE, specificPages ? pageStartPicker.getValue() : 0);
        outState.putInt(END_PAGE_RANGE, specificPages ? pageEndPicker.getValue() : 0);
    }

    /**
     * Uses reflection to find NumberPicker's declared field named mSelectionDivider and set it to
     * the app's divider drawable, returning after the first success. If no field of that name
     * exists, the picker keeps its own divider. An access failure is only printed.
     */
    private void modifyNumberPickerSelectionDivider(NumberPicker np) {
        Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
        for (Field field : numberPickerFields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(np, ResourcesCompat.
                            getDrawable(getActivity().getResources(), R.drawable.numberpicker_selection_divider, null));
                    return;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
