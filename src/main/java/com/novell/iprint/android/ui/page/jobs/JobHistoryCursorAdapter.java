/*
 * A RecyclerView adapter that turns each cursor row of print-job history into a list item.
 * onBindViewHolder has the view holder build a PrintJob from the current row and fill in the job
 * name, printer, size, icon, time and a colored status. It then builds a second PrintJob from the
 * same row for the delete button's click handler, which passes that job to
 * JobHistoryManagementCallback. setResourcesFromJobState sets the delete control's visibility from
 * the job state, and bindData then hides it for Android-native jobs, which also get no click
 * handler. Both time formats are static and shared by every adapter.
 */
package com.novell.iprint.android.ui.page.jobs;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.ExtensionsUtil;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.ipp.enums.IPPJobState;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.job.PrintJob;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.ui.adapter.CursorRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class JobHistoryCursorAdapter extends CursorRecyclerViewAdapter<JobHistoryCursorAdapter.JobHistoryViewHolder> {
	/**
	 * Looks up the row's child views once per inflated item, so each later bind only sets values
	 * on recycled views.
	 */
	static class JobHistoryViewHolder extends RecyclerView.ViewHolder {
		Context context;
		ImageView fileTypeView;
		TextView jobName;
		TextView jobTime;
		TextView printerName;
		TextView jobStatus;
		TextView jobSize;
		LinearLayout deleteButtonLayout;

		JobHistoryViewHolder(View itemView) {
			super(itemView);

			context = itemView.getContext();

			fileTypeView = (ImageView)itemView.findViewById(R.id.fileIcon);
			jobName = (TextView)itemView.findViewById(R.id.jobName);
			jobTime = (TextView)itemView.findViewById(R.id.jobTime);
			printerName = (TextView)itemView.findViewById(R.id.printerName);
			jobStatus = (TextView)itemView.findViewById(R.id.jobStatus);
			jobSize = (TextView)itemView.findViewById(R.id.jobSize);
			deleteButtonLayout = (LinearLayout) itemView.findViewById(R.id.deleteButtonLayout);
		}

		void bindData(Cursor cursor) {
			// PrintJob is built from the cursor's current row, so the base adapter must have moved
			// the cursor to this position first.
			PrintJob item = new PrintJob(cursor);

			jobName.setText(item.getJobName());

			// get printer name
			PrinterItem printerItem = PrinterItem.getPrinterItemById(context, item.getPrinterId());
			// The display name is used when it is non-empty; otherwise the printer's plain name is
			// used.
			String printerDisplayName = !TextUtils.isEmpty(printerItem.getDisplayName())
					? printerItem.getDisplayName() : printerItem.getName();
			printerName.setText(printerDisplayName);

			// set file size
			jobSize.setText(Utils.getFileSizeString(context, item.getPrintFileSize()));

			// set image based on extension or mime type
            if (ExtensionsUtil.hasExtension(item.getJobName())) {
                ExtensionsUtil.setDrawable(fileTypeView, item.getJobName());
            } else {
                ExtensionsUtil.setDrawableFromMimeType(fileTypeView, item.getJobMimeType());
            }

			// set time accordingly
			if (DateUtils.isToday(item.getJobSubmittedTime())) {
				jobTime.setText(sdfTime.format(item.getJobSubmittedTime()));
			} else {
				jobTime.setText(sdfDate.format(item.getJobSubmittedTime()));
			}

			// set status accordingly
			setResourcesFromJobState(item.getJobState());
			// 7 = canceled
			if(printerItem.isWalkupEnabled() && item.getJobState() == IPPJobState.CANCELED){
				String jobMessage = item.getJobStateMessage();
				//check if this is an expired print job
				if(!TextUtils.isEmpty(jobMessage) && jobMessage.contains("Cancelled due to Walkup Expiry")){
					jobStatus.setText(R.string.expired);
				}
			}

			// This runs after the state handling, so a native job's delete control stays hidden
			// even when the job is pending or processing.
			if (item.isAndroidNativePrintJob()) {
			    deleteButtonLayout.setVisibility(View.GONE);
            }
		}

		// Util to set color and string resources for a status item view
		private void setResourcesFromJobState(int state) {
			// -1 marks "no matching state". If the state is not listed below, the text, color and
			// delete visibility keep whatever an earlier row left on this recycled holder.
			int status = -1;
			int color = -1;
			switch (state) {
				case IPPJobState.PENDING:
				case IPPJobState.PENDING_HELD:
					status = R.string.pending;
					color = R.color.job_paused;

					deleteButtonLayout.setVisibility(View.VISIBLE);

					break;
				case IPPJobState.PROCESSING:
				case IPPJobState.PROCESSING_STOPPED:
					status = R.string.processing;
					color = R.color.job_progress;

					deleteButtonLayout.setVisibility(View.VISIBLE);

					break;
				case IPPJobState.CANCELED:
					status = R.string.canceled;
					color = R.color.job_failed;

					deleteButtonLayout.setVisibility(View.GONE);

					break;
				case IPPJobState.ABORTED:
					status = R.string.aborted;
					color = R.color.job_failed;

					deleteButtonLayout.setVisibility(View.GONE);

					break;
				case IPPJobState.COMPLETED:
					status = R.string.completed;
					color = R.color.job_completed;

					deleteButtonLayout.setVisibility(View.GONE);

					break;
				case IPPJobState.STAY_JOB:
				case IPPJobState.UNKNOWN:
					status = R.string.unknown;
					color = android.R.color.black;

					deleteButtonLayout.setVisibility(View.GONE);

					break;
			}

			// Android resource ids are positive, so this test is false only when no case matched.
			if (status > 0) {
				jobStatus.setText(status);
				jobStatus.setTextColor(ResourcesCompat.getColor(jobStatus.getContext().getResources(), color, null));
			}
		}
	}

	interface JobHistoryManagementCallback {
		void onButtonClicked(View view, PrintJob item);
	}

	/**
	 * May be null; delete clicks are then ignored.
	 */
	private JobHistoryManagementCallback callback;
	private final LayoutInflater layoutInflater;

	private static final String LOG_TAG = JobHistoryCursorAdapter.class.getName();
	/**
	 * Static formats take the default locale once, when the class is loaded, and later locale
	 * changes do not affect them.
	 */
	private static final SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a", Locale.getDefault());
	private static final SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd", Locale.getDefault());

	JobHistoryCursorAdapter(Context context, JobHistoryManagementCallback callback) {
		super();

		IPrintLogger.debug(LOG_TAG, "Initializing job history adapter");

		layoutInflater = LayoutInflater.from(context);
		// Applies the current default time zone to the shared time format each time an adapter is
		// created. The date format keeps the zone it had at class load.
		sdfTime.setTimeZone(TimeZone.getDefault());
		this.callback = callback;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
		JobHistoryViewHolder jobHistoryViewHolder = (JobHistoryViewHolder) viewHolder;
		jobHistoryViewHolder.bindData(cursor);

		// A separate PrintJob, read from the same row, is captured by the listener so each click
		// reports the job that belongs to this row.
		final PrintJob printJob = new PrintJob(cursor);
		if (!printJob.isAndroidNativePrintJob()) {
			// pre-assign listeners here
			Button button = (Button) viewHolder.itemView.findViewById(R.id.deleteButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (callback != null) {
						callback.onButtonClicked(view, printJob);
					}
				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the item view itself; the parent is
		// passed only so the layout params resolve.
		View v = layoutInflater.inflate(R.layout.item_job_history_list, parent, false);

		return new JobHistoryViewHolder(v);
	}
}
