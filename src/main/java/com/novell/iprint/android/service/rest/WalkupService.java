/*
 * Contract for walk-up job operations on a print server for an account: listing the user's walk-up
 * jobs, releasing or deleting one job, and reading the server's walk-up configuration. Every
 * method is asynchronous and hands its result or failure to the Retrofit Callback it is given.
 */
package com.novell.iprint.android.service.rest;

import android.content.Context;

import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.service.model.JobActionDto;
import com.novell.iprint.android.service.model.OperationStatus;
import com.novell.iprint.android.service.model.WalkupConfiguration;
import com.novell.iprint.android.service.model.WalkupJob;

import java.util.ArrayList;

import retrofit2.Callback;

public interface WalkupService {

    void getWalkupJobs(Context context, String server, IPrintAccount account, Callback<ArrayList<WalkupJob>> callback);

    void releaseWalkupJob(Context context, String server, IPrintAccount account, JobActionDto jobActionDto, Callback<OperationStatus> callback);

    void deleteWalkupJob(Context context, String server, IPrintAccount account, WalkupJob job, Callback<OperationStatus> callback);

    void canReleaseWalkupJob(Context context, String server, IPrintAccount account, Callback<WalkupConfiguration> callback);

}
