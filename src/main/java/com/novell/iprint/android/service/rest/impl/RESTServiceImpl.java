/*
 * Implements the printer REST calls with Retrofit. Each call builds an adapter from ServiceHelper
 * for the server's endpoint URL and the account, creates the private PrinterRESTInterface from it
 * and enqueues the request. The list request stores the returned server configuration in the
 * printer cache and reports the outcome through a ResultReceiver, while the single-printer request
 * hands the caller's Callback straight to Retrofit.
 */
package com.novell.iprint.android.service.rest.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.service.model.Printer2;
import com.novell.iprint.android.service.model.ServerConfig;
import com.novell.iprint.android.service.rest.RESTService;
import com.novell.iprint.android.service.rest.ServiceHelper;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class RESTServiceImpl implements RESTService {

    private static final String LOG_TAG = RESTServiceImpl.class.getName();

    public RESTServiceImpl() {
    }

    @Override
    public void getIPrintPrinters(final Context context, final String server, final IPrintAccount account, final ResultReceiver resultReceiver) {
        // The base URL is Constants.SERVER_ENDPOINT formatted with the server, and the relative
        // paths on PrinterRESTInterface resolve against it.
        PrinterRESTInterface printerRESTInterface = ServiceHelper.getAdapter(context, String.format(Constants.SERVER_ENDPOINT, server), account)
                .create(PrinterRESTInterface.class);
        // get the printer data
        Call<ServerConfig> call = printerRESTInterface.getIPrintPrinters();

        // Asyncronously execute HTTP request
        call.enqueue(new Callback<ServerConfig>() {

            @Override
            public void onResponse(Call<ServerConfig> call, Response<ServerConfig> response) {

                try {

                    // Any status other than 200 is an error: the receiver gets STATUS_ERROR with
                    // the HTTP code under RESPONSE_CODE, and the cache is left untouched.
                    if (HttpURLConnection.HTTP_OK != response.code()){
                        Bundle b = new Bundle();
                        b.putInt(IPrintService.RESPONSE_CODE, response.code());
                        resultReceiver.send(IPrintService.STATUS_ERROR, b);
                        return;
                    }

                    // updating cached list of Printers.
                    DatabaseHelper.updateCachedPrinterItems(context, response.body(), Utils.getAddress(server));

                    // Success is reported only after the cache update call has returned, so the
                    // receiver can read the updated printers at once.
                    resultReceiver.send(IPrintService.STATUS_FINISHED, new Bundle());

                } catch (Exception e) {
                    // Errors raised while updating the cache are reported as STATUS_ERROR with the
                    // exception under BUNDLE_KEY_EXCEPTION rather than escaping the callback.
                    IPrintLogger.error(LOG_TAG
                            , "getIPrintPrinters(): exception caught during database update"
                            , e);
                    Bundle b = new Bundle();
                    b.putSerializable(IPrintService.BUNDLE_KEY_EXCEPTION, e);
                    resultReceiver.send(IPrintService.STATUS_ERROR, b);
                }
            }

            @Override
            public void onFailure(Call<ServerConfig> call, Throwable t) {
                // Network and conversion failures use the same key as cache failures, so the
                // receiver can tell them apart from HTTP errors only by which key the bundle
                // holds.
                IPrintLogger.error(LOG_TAG
                        , "getIPrintPrinters(): exception caught "
                        , t);
                Bundle b = new Bundle();
                b.putSerializable(IPrintService.BUNDLE_KEY_EXCEPTION, t);
                resultReceiver.send(IPrintService.STATUS_ERROR, b);
            }
        });

    }

    @Override
    public void getIPrintPrinter(Context context, String server, String printerName, IPrintAccount account, final Callback<Printer2> callback) {
        PrinterRESTInterface printerRESTInterface = ServiceHelper.getAdapter(context, String.format(Constants.SERVER_ENDPOINT, server), account)
                .create(PrinterRESTInterface.class);

        // get the printer data
        Call<Printer2> call = printerRESTInterface.getIPrintPrinter(printerName);

        // The caller's callback receives every response, non-200 ones included, and must check the
        // code itself.
        call.enqueue(callback);
    }


    /*****************************************************************************
     * Internal Helper Classes
     *****************************************************************************/


    private interface PrinterRESTInterface {
        @GET("printers")
        Call<ServerConfig> getIPrintPrinters();

        /**
         * The printer name fills the {printername} segment, and Retrofit URL-encodes path values
         * by default.
         */
        @GET("api/printers/{printername}")
        Call<Printer2> getIPrintPrinter(@Path("printername") String printerName);

    }
}
