/*
 * Binds a cursor of stored printers to list rows and reports taps to an OnItemClickListener with
 * the cursor and position. On screens wide enough for two panes it also keeps one row highlighted.
 * selectedPrinterItemId records which printer is chosen, and onBindViewHolder paints rows from it
 * and records the highlighted row's position. onClick then uses that position to un-highlight the
 * old row before highlighting the new one. After a click is accepted, further clicks are ignored
 * for 500 ms.
 */
package com.novell.iprint.android.ui.page.printers;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.ui.adapter.CursorRecyclerViewAdapter;

class PrinterListCursorAdapter extends CursorRecyclerViewAdapter<PrinterListCursorAdapter.PrinterItemViewHolder> implements View.OnClickListener {

    private final LayoutInflater layoutInflater;
    private OnItemClickListener onItemClickListener;
    private boolean clicked;
    private boolean isTwoPane = false;
    /**
     * Id of the highlighted printer, -1 for none. It is kept as an id rather than a position, so
     * the highlight follows the printer when rows are rebound.
     */
    private int selectedPrinterItemId = -1;
    /**
     * Position where the highlighted row was last bound or clicked; onClick uses it to find the
     * row to reset.
     */
    private int currentSelectedposition = 0;

    PrinterListCursorAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);
        // Converts the screen width to dp with integer truncation; for example, 1600 px at density
        // 2.0 is 800 dp. The result decides two-pane mode once, at construction.
        int dpWidth = (int) (context.getResources().getDisplayMetrics().widthPixels /
                context.getResources().getDisplayMetrics().density);
        // Two-pane layout on screens at least 820dp wide
        if (dpWidth >= Constants.TABLET_DEVICE_WIDTH) {
            isTwoPane = true;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        if (holder instanceof PrinterItemViewHolder) {
            ((PrinterItemViewHolder) holder).bindData(cursor);
            // Rows are recycled, so in two-pane mode each bind sets the background to highlighted
            // or normal. Without that, a reused row could keep an old highlight. In single-pane
            // mode the background is left as inflated.
            if (isTwoPane) {
                int printerItemId = PrinterItem.getPrinterItemIdFromCursor(cursor);
                if (selectedPrinterItemId == printerItemId) {
                    holder.itemView.setBackgroundResource(R.drawable.list_ripple_selected);
                    currentSelectedposition = position;
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.list_ripple);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vhView = layoutInflater.inflate(R.layout.item_printer_list, parent, false);
        // The adapter is the single listener for every row; the row is identified from its
        // position in the parent at click time.
        vhView.setOnClickListener(this);
        return new PrinterItemViewHolder(vhView);
    }

    @Override
    public void onClick(View v) {
        // The flag blocks further clicks until the posted task clears it 500 ms later, so a double
        // tap does not report the printer twice.
        if (onItemClickListener != null && !clicked) {
            clicked = true;
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clicked = false;
                }
            }, 500L);
            // The row's parent is cast to RecyclerView. NO_POSITION comes back while the row is
            // not laid out, and such clicks are dropped.
            RecyclerView recyclerView = (RecyclerView) v.getParent();
            int position = recyclerView.getChildLayoutPosition(v);
            if (position != RecyclerView.NO_POSITION) {
                Cursor cursor = getItem(position);
                if (isTwoPane) {
                    //de-select prev selected
                    View view = recyclerView.getLayoutManager().findViewByPosition(currentSelectedposition);
                    if (view != null) {
                        view.setBackgroundResource(R.drawable.list_ripple);
                    }
                    v.setBackgroundResource(R.drawable.list_ripple_selected);
                    selectedPrinterItemId = PrinterItem.getPrinterItemIdFromCursor(cursor);
                    currentSelectedposition = position;
                }
                // The listener is called in both modes, after the selection state is updated.
                onItemClickListener.onItemClicked(cursor, position);
            }
        }
    }


    void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Lets the host set the highlight, for example to restore a selection. It takes effect at the
     * next bind.
     */
    void setSelectedPrinterItemId(int id) {
        selectedPrinterItemId = id;
    }

    interface OnItemClickListener {
        void onItemClicked(Cursor cursor, int position);
    }

    static class PrinterItemViewHolder extends RecyclerView.ViewHolder {
        ImageView printerTypeImg;
        TextView printerNameView;
        TextView locationView;
        TextView descriptionView;

        PrinterItemViewHolder(View itemView) {
            super(itemView);
            printerTypeImg = itemView.findViewById(R.id.printerTypeImg);
            printerNameView = itemView.findViewById(R.id.printerNameView);
            locationView = itemView.findViewById(R.id.printerLocationView);
            descriptionView = itemView.findViewById(R.id.printerDescriptionView);
        }

        void bindData(Cursor cursor) {
            PrinterItem printerItem = new PrinterItem(cursor);
            Resources resources = printerNameView.getContext().getResources();
            // A row with a display name shows it instead of the printer name, in the primary dark
            // colour; other rows show the name in black.
            if (TextUtils.isEmpty(printerItem.getDisplayName())) {
                printerNameView.setText(printerItem.getName());
                printerNameView.setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null));
            } else {
                printerNameView.setText(printerItem.getDisplayName());
                printerNameView.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null));
            }

            // INVISIBLE rather than GONE keeps the icon's space, so names in secure and non-secure
            // rows line up. Empty location and description rows, by contrast, are hidden with
            // GONE.
            if (printerItem.IsSecure()) {
                int resId = printerItem.isWalkupEnabled() ? R.drawable.ic_walkup_printer : R.drawable.ic_secure;
                printerTypeImg.setImageDrawable(ResourcesCompat.getDrawable(resources, resId, null));
                printerTypeImg.setVisibility(View.VISIBLE);
            } else {
                printerTypeImg.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(printerItem.getLocation())) {
                locationView.setVisibility(View.VISIBLE);
                locationView.setText(printerItem.getLocation());
            } else {
                locationView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(printerItem.getDescription())) {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(printerItem.getDescription());
            } else {
                descriptionView.setVisibility(View.GONE);
            }
        }
    }
}
