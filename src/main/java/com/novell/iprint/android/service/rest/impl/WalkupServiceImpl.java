/*
 * Implements the walk-up job calls with Retrofit. Each method builds an adapter from ServiceHelper
 * for the server's endpoint URL and the account, creates the private UserRESTInterface and
 * enqueues one request whose result goes straight to the caller's Callback. Job requests are
 * addressed by the account's user name and the job ID, and release and delete also send a body.
 */
package com.novell.iprint.android.service.rest.impl;

import android.content.Context;

import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.service.model.JobActionDto;
import com.novell.iprint.android.service.model.OperationStatus;
import com.novell.iprint.android.service.model.WalkupConfiguration;
import com.novell.iprint.android.service.model.WalkupJob;
import com.novell.iprint.android.service.rest.ServiceHelper;
import com.novell.iprint.android.service.rest.WalkupService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class WalkupServiceImpl implements WalkupService {

    public WalkupServiceImpl() {
    }

    @Override
    public void getWalkupJobs(Context context, String server, IPrintAccount account, Callback<ArrayList<WalkupJob>> callback) {

        UserRESTInterface walkupJobsRESTInterface = ServiceHelper.getAdapter(context, String.format(Constants.SERVER_ENDPOINT, server), account)
                .create(UserRESTInterface.class);

        // get the walkup jobs for this user
        Call<ArrayList<WalkupJob>> call = walkupJobsRESTInterface.getWalkupJobs(account.getUser());
        // No response handling happens here; non-200 responses and failures both reach the
        // caller's callback.
        call.enqueue(callback);

    }

    @Override
    public void releaseWalkupJob(Context context, String server, IPrintAccount account, JobActionDto jobActionDto, Callback<OperationStatus> callback) {
        UserRESTInterface walkupJobsRESTInterface = ServiceHelper.getAdapter(context, String.format(Constants.SERVER_ENDPOINT, server), account)
                .create(UserRESTInterface.class);

        WalkupJob job = jobActionDto.getJobDto();
        // The job ID in the URL comes from the job inside the DTO, while the whole DTO becomes the
        // PUT body; the user name is trimmed before it fills the path.
        Call<OperationStatus> call = walkupJobsRESTInterface.releaseWalkupJob(account.getUser().trim(), job.getJobId(), jobActionDto);
        call.enqueue(callback);

    }

    @Override
    public void deleteWalkupJob(Context context, String server, IPrintAccount account, WalkupJob job, Callback<OperationStatus> callback) {
        UserRESTInterface walkupJobsRESTInterface = ServiceHelper.getAdapter(context, String.format(Constants.SERVER_ENDPOINT, server), account)
                .create(UserRESTInterface.class);

        // Retrofit's @DELETE annotation cannot carry a body, so the interface declares this
        // request through @HTTP with hasBody set. Unlike release, the body here is the job itself
        // rather than an action DTO.
        Call<OperationStatus> call = walkupJobsRESTInterface.deleteWalkupJob(account.getUser().trim(), job.getJobId(), job);
        call.enqueue(callback);

    }

    @Override
    public void canReleaseWalkupJob(Context context, String server, IPrintAccount account, Callback<WalkupConfiguration> callback) {
        UserRESTInterface walkupJobsRESTInterface = ServiceHelper.getAdapter(context, String.format(Constants.SERVER_ENDPOINT, server), account)
                .create(UserRESTInterface.class);

        // The configuration is read from a path that names no user, so only the adapter, not the
        // request, depends on the account.
        Call<WalkupConfiguration> call = walkupJobsRESTInterface.canReleaseWalkupJob();
        call.enqueue(callback);
    }


    /*****************************************************************************
     * Internal Helper Classes
     *****************************************************************************/


    private interface UserRESTInterface {
        @GET("config/walkup")
        Call<WalkupConfiguration> canReleaseWalkupJob();

        @GET("users/{username}/jobs")
        Call<ArrayList<WalkupJob>> getWalkupJobs(@Path("username") String userName);

        /**
         * Release and delete use the same URL and differ only in HTTP method and body type.
         */
        @PUT("users/{username}/jobs/{jobId}")
        Call<OperationStatus> releaseWalkupJob(@Path("username") String userName, @Path("jobId") Integer jobId, @Body JobActionDto jobActionDto);

        // function to delete a walkup job.
        @HTTP(method = "DELETE", path = "users/{username}/jobs/{jobId}", hasBody = true)
        Call<OperationStatus> deleteWalkupJob(@Path("username") String userName, @Path("jobId") Integer jobId, @Body WalkupJob jobDto);

    }
}
