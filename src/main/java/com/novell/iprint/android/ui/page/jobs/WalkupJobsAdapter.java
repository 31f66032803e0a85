/*
 * Shows walkup jobs as cards sorted by expiry time, soonest first, with each card's name, printer,
 * submitted time and time left. Jobs live in a SortedList, whose adapter callback sends the change
 * notifications for add, addAll, remove, clear and updateItem. A card's release and delete buttons
 * are always open at position 0; for other cards they open on tap, and openedWalkupJobItems
 * records which ones are open. Button taps go to WalkUpJobManagementCallback. The list from
 * updateJobUI hides the print button on cards whose server has restricted release.
 */
package com.novell.iprint.android.ui.page.jobs;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.ExtensionsUtil;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.service.model.WalkupConfiguration;
import com.novell.iprint.android.service.model.WalkupJob;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

class WalkupJobsAdapter extends RecyclerView.Adapter<WalkupJobsAdapter.WalkupJobViewHolder> {

    private static final String LOG_TAG = WalkupJobsAdapter.class.getName();
    private final LayoutInflater layoutInflater;
    private WalkUpJobManagementCallback callback;
    /**
     * Jobs whose button row the user opened; lookups here use WalkupJob.equals, not the SortedList
     * comparator.
     */
    private List<WalkupJob> openedWalkupJobItems;
    /**
     * Server configurations checked on each bind; replaced by updateJobUI.
     */
    private ArrayList<WalkupConfiguration> restrictReleaseList;

    private static final SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm aa", Locale.getDefault());
    private static final SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd h:mm aa", Locale.getDefault());

    private SortedList<WalkupJob> items;

    interface WalkUpJobManagementCallback {
        void deleteWalkUpJobButtonClicked(WalkupJob item);

        void releaseWalkUpJobButtonClicked(WalkupJob item);
    }

    WalkupJobsAdapter(Context context, WalkUpJobManagementCallback callback) {
        IPrintLogger.debug(LOG_TAG, "Initializing walkup jobs adapter");
        layoutInflater = LayoutInflater.from(context);
        this.callback = callback;
        this.openedWalkupJobItems = new ArrayList<>();
        this.restrictReleaseList = new ArrayList<>();

        items = new SortedList<>(WalkupJob.class, new SortedListAdapterCallback<WalkupJob>(this) {

            @Override
            public int compare(WalkupJob o1, WalkupJob o2) {
                // The expiry strings are parsed as integers, so "90" sorts before "600"
                // numerically, not by text.
                return Integer.valueOf(o1.getExpiryTime()).compareTo(Integer.valueOf(o2.getExpiryTime()));
            }

            @Override
            public boolean areContentsTheSame(WalkupJob oldItem, WalkupJob newItem) {
                // A job with the same URI and server is treated as unchanged, so its card is not
                // redrawn.
                return oldItem.getUri().equals(newItem.getUri()) && oldItem.getServer().equals(newItem.getServer());
            }

            @Override
            public boolean areItemsTheSame(WalkupJob item1, WalkupJob item2) {
                // Identity: only the very same instance counts as the same item, so an updated
                // copy must go through updateItem.
                return item1 == item2;
            }
        });
    }

    @Override
    public WalkupJobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_walkup_job, parent, false);
        return new WalkupJobViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WalkupJobViewHolder holder, int position) {
        WalkupJob job = items.get(position);

        final LinearLayout buttonLayout = (LinearLayout) holder.itemView.findViewById(R.id.buttonLayout);
        // The top card, the one that expires first, always shows its buttons, even after the user
        // closes them, because the next bind reopens them.
        if (position == 0 || openedWalkupJobItems.contains(job))
            buttonLayout.setVisibility(View.VISIBLE);
        else
            buttonLayout.setVisibility(View.GONE);

        //Displaying released job message
        final TextView notifyMessageView = (TextView) holder.itemView.findViewById(R.id.notifyMessage);
        final Button deleteButton = (Button) holder.itemView.findViewById(R.id.deleteButton);
        final Button printButton = (Button) holder.itemView.findViewById(R.id.printButton);

        //Enable/Disable print / hide/show notification message
        printButton.setVisibility(View.VISIBLE);
        notifyMessageView.setVisibility(View.GONE);
        for(WalkupConfiguration restrictJobItem : this.restrictReleaseList) {
            // Objects.equals also matches two null servers. Each matching configuration with
            // restricted release hides the print button and shows the notice in its place.
            if(Objects.equals(restrictJobItem.getServer(), job.getServer()) && restrictJobItem.getrestrictedRelease()) {
                printButton.setVisibility(View.INVISIBLE);
                notifyMessageView.setVisibility(View.VISIBLE);
            }
        }

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.releaseWalkUpJobButtonClicked(job);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.deleteWalkUpJobButtonClicked(job);
            }
        });

        RelativeLayout layout = (RelativeLayout) holder.itemView.findViewById(R.id.cardLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whole minutes left; 0 when the job expires within the next minute.
                int timeRemaining = (int) (Long.parseLong(job.getExpiryTime()) / 60);
                //  Open or close the button layout; it stays closed when no minutes remain
                if (buttonLayout.getVisibility() == View.VISIBLE || timeRemaining == 0) {
                    buttonLayout.setVisibility(View.GONE);
                    openedWalkupJobItems.remove(job);
                } else {
                    buttonLayout.setVisibility(View.VISIBLE);
                    openedWalkupJobItems.add(job);
                }

            }
        });

        holder.bindDataAndListener(job);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void add(WalkupJob item) {
        items.add(item);
    }

    void addAll(List<WalkupJob> items) {
        // Batching makes SortedList send one merged set of notifications, not one per item. The
        // parameter shadows the field, hence this.items.
        this.items.beginBatchedUpdates();

        for (WalkupJob item : items)
            this.items.add(item);

        this.items.endBatchedUpdates();
    }

    public WalkupJob get(int position) {
        return items.get(position);
    }

    public void remove(WalkupJob item) {
        // The job leaves the opened list as well, so a later job that is equal to it does not
        // start open.
        if (openedWalkupJobItems.contains(item)) openedWalkupJobItems.remove(item);
        items.remove(item);
    }

    public void clear() {
        items.beginBatchedUpdates();

        // Removing from the end avoids index shifts while the list shrinks.
        while (items.size() > 0)
            items.removeItemAt(items.size() - 1);

        openedWalkupJobItems.clear();
        items.endBatchedUpdates();
    }

    void updateItem(WalkupJob oldJob, WalkupJob newJob) {
        // SortedList.indexOf finds by comparator and identity, so oldJob must be the instance the
        // adapter holds; otherwise nothing changes.
        int i = items.indexOf(oldJob);
        if (i == -1)
            return;

        items.updateItemAt(i, newJob);

        // The open state moves to the new instance, so the card stays expanded after the update.
        if (openedWalkupJobItems.indexOf(oldJob) > -1)
            openedWalkupJobItems.set(openedWalkupJobItems.indexOf(oldJob), newJob);

        notifyItemChanged(i);
    }

    void updateJobUI(ArrayList<WalkupConfiguration> restrictReleaseList) {
        // Only the reference is stored and nothing is notified, so visible cards change on their
        // next bind.
        this.restrictReleaseList = restrictReleaseList;
    }

    static class WalkupJobViewHolder extends RecyclerView.ViewHolder {

        private TextView jobName;
        private TextView walkUpPrinter;
        private ImageView fileType;
        private TextView submittedTime;
        private TextView expiryTimeView;
        private TextView expiryTitle;
        private LinearLayout buttonLayout;

        WalkupJobViewHolder(View itemView) {
            super(itemView);
            jobName = (TextView) itemView.findViewById(R.id.jobName);
            walkUpPrinter = (TextView) itemView.findViewById(R.id.walkupPrinter);
            fileType = (ImageView) itemView.findViewById(R.id.fileType);
            submittedTime = (TextView) itemView.findViewById(R.id.submittedTime);
            expiryTimeView = (TextView) itemView.findViewById(R.id.expiryTime);
            expiryTitle = (TextView) itemView.findViewById(R.id.expiryTitle);
            buttonLayout = (LinearLayout) itemView.findViewById(R.id.buttonLayout);
        }

        void bindDataAndListener(WalkupJob job) {
            jobName.setText(job.getName());
            Uri uri = Uri.parse(job.getUri());
            String lastPathSegment = uri.getLastPathSegment();
            // The printer name is the URI's last path segment up to its last '-'; for a segment
            // "lobby-42" that is "lobby".
            String uniquePrinterName = lastPathSegment.substring(0, lastPathSegment.lastIndexOf('-'));

            PrinterItem printerItem = PrinterItem.getPrinterItemByNameAndServer(walkUpPrinter.getContext(), uniquePrinterName, job.getServer());
            // A stored printer's display name is preferred; otherwise the raw name from the URI is
            // shown.
            if (printerItem != null && !TextUtils.isEmpty(printerItem.getDisplayName()))
                walkUpPrinter.setText(printerItem.getDisplayName());
            else walkUpPrinter.setText(uniquePrinterName);

            ExtensionsUtil.setDrawable(fileType, job.getName());

            long timeInSecs = Long.parseLong(job.getSubmittedTime());
            long timeInMs = timeInSecs * 1000;
            // Submitted time is in seconds and is multiplied to milliseconds. Today's jobs show
            // only the time; older ones also show month and day.
            if (DateUtils.isToday(timeInMs)) submittedTime.setText(sdfTime.format(timeInMs));
            else submittedTime.setText(sdfDate.format(timeInMs));

            updateTimeRemaining(Long.parseLong(job.getExpiryTime()));
        }

        /**
         * Takes seconds left. For 93784 seconds: days 1, hours 26 % 24 = 2, minutes 1563 % 60 = 3.
         * The output is the days-and-hours text, because at most two units are shown and minutes
         * drop out once there is a day.
         */
        void updateTimeRemaining(long remaining) {

            if (remaining > 0) {
                String output = "";

                // Minutes and hours are the remainders left after larger units, so each stays
                // below 60 or 24.
                int minutes = (int) (remaining / 60 % 60);
                int hours = (int) (remaining / 3600 % 24);
                int days = (int) ((remaining / 86400));

                expiryTitle.setVisibility(View.VISIBLE);

                if (days > 0 && hours > 0)
                    output = expiryTimeView.getContext().getString(R.string.days_hours, days, hours);
                else if (days > 0)
                    output = expiryTimeView.getContext().getString(R.string.days, days);
                else if (hours > 0 && minutes > 0)
                    output = expiryTimeView.getContext().getString(R.string.hours_mins, hours, minutes);
                else if (hours > 0)
                    output = expiryTimeView.getContext().getString(R.string.hours, hours);
                else if (minutes > 0)
                    output = expiryTimeView.getContext().getString(R.string.mins, minutes);
                else {
                    // Reached when under a minute is left, for example 30 seconds; the card then
                    // reads as expired, the same as zero.
                    expiryTitle.setVisibility(View.INVISIBLE);
                    output = expiryTimeView.getResources().getString(R.string.expired);

                    //Close layout
                    if (buttonLayout.getVisibility() == View.VISIBLE)
                        buttonLayout.setVisibility(View.GONE);
                }

                expiryTimeView.setText(output);
            } else {
                // Zero or negative time: the card shows expired and its buttons close.
                expiryTitle.setVisibility(View.INVISIBLE);
                expiryTimeView.setText(R.string.expired);

                //Close layout
                if (buttonLayout.getVisibility() == View.VISIBLE)
                    buttonLayout.setVisibility(View.GONE);
            }
        }
    }
}
