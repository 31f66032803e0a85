/*
 * Lists the printers offered for a walk-up job as AssignedPrinter rows, using the same row layout
 * as the stored-printer list. A tapped printer goes to the listener given at construction. setData
 * supplies or replaces the rows and refreshes the list; until then getItemCount reports 0, so no
 * row is bound from the null list. Clicks are debounced for 500 ms as in the stored-printer list.
 */
package com.novell.iprint.android.ui.page.printers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.novell.iprint.android.R;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.service.model.AssignedPrinter;

import java.util.ArrayList;

class WalkupCompatiblePrintersAdapter extends RecyclerView.Adapter<WalkupCompatiblePrintersAdapter.CompatiblePrintersViewHolder> implements View.OnClickListener {

    private final static String LOG_TAG = WalkupCompatiblePrintersAdapter.class.getName();
    private final LayoutInflater layoutInflater;
    private OnItemClickListener onItemClickListener;
    private boolean clicked;
    /**
     * Null until the first setData call.
     */
    private ArrayList<AssignedPrinter> data;

    WalkupCompatiblePrintersAdapter(Context context, OnItemClickListener listener) {
        IPrintLogger.debug(LOG_TAG, "Initializing adapter");
        this.layoutInflater = LayoutInflater.from(context);
        onItemClickListener = listener;
    }

    public ArrayList<AssignedPrinter> getData() {
        return data;
    }

    /**
     * The first list passed is kept by reference. Later calls clear that same list and copy the
     * new items into it, so the caller's first list changes too. notifyDataSetChanged then rebinds
     * every row.
     */
    public void setData(ArrayList<AssignedPrinter> data) {
        if (this.data == null) {
            this.data = data;
        } else {
            this.data.clear();
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CompatiblePrintersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vhView = layoutInflater.inflate(R.layout.item_printer_list, parent, false);
        vhView.setOnClickListener(this);
        return new CompatiblePrintersViewHolder(vhView);
    }

    @Override
    public void onBindViewHolder(@NonNull CompatiblePrintersViewHolder holder, int position) {
        holder.bindData(data.get(position));
    }

    @Override
    public int getItemCount() {
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    @Override
    public void onClick(View view) {
        // A click is accepted only if a listener exists and no click was accepted in the last 500
        // ms; the posted task clears the flag.
        if (onItemClickListener != null && !clicked) {
            clicked = true;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clicked = false;
                }
            }, 500L);
            RecyclerView recyclerView = (RecyclerView) view.getParent();
            // The position is read at click time from the row's place in the RecyclerView.
            // NO_POSITION means the row is not laid out, and such a click is dropped.
            int position = recyclerView.getChildLayoutPosition(view);
            if (position != RecyclerView.NO_POSITION) {
                AssignedPrinter assignedPrinter = data.get(position);
                onItemClickListener.onItemClicked(assignedPrinter);
            }
        }
    }

    interface OnItemClickListener {
        void onItemClicked(AssignedPrinter assignedPrinter);
    }

    static class CompatiblePrintersViewHolder extends RecyclerView.ViewHolder {
        ImageView printerTypeImg;
        TextView printerNameView;
        TextView locationView;
        TextView descriptionView;

        CompatiblePrintersViewHolder(@NonNull View itemView) {
            super(itemView);
            printerTypeImg = itemView.findViewById(R.id.printerTypeImg);
            printerNameView = itemView.findViewById(R.id.printerNameView);
            locationView = itemView.findViewById(R.id.printerLocationView);
            descriptionView = itemView.findViewById(R.id.printerDescriptionView);
        }

        void bindData(AssignedPrinter assignedPrinter) {
            // A secure printer gets the secure icon, with no walk-up variant as in the
            // stored-printer list. INVISIBLE keeps the icon's space so names line up.
            if (assignedPrinter.isSecure()) {
                printerTypeImg.setImageDrawable(ResourcesCompat.getDrawable(printerNameView.getResources(), R.drawable.ic_secure, null));
                printerTypeImg.setVisibility(View.VISIBLE);
            } else {
                printerTypeImg.setVisibility(View.INVISIBLE);
            }
            printerNameView.setText(assignedPrinter.getName());
            if (!TextUtils.isEmpty(assignedPrinter.getLocation())) {
                locationView.setVisibility(View.VISIBLE);
                locationView.setText(assignedPrinter.getLocation());
            } else {
                locationView.setVisibility(View.GONE);
            }
            // No description is shown for AssignedPrinter rows, so that view is hidden in every
            // row.
            descriptionView.setVisibility(View.GONE);
        }
    }
}
