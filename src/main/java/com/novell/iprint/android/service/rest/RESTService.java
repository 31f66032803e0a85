/*
 * Contract for fetching printers from a server for an account: either all printers, with the
 * outcome sent through a ResultReceiver, or one printer, delivered to a Retrofit Callback.
 */
package com.novell.iprint.android.service.rest;

import android.content.Context;
import android.os.ResultReceiver;

import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.service.model.Printer2;

import retrofit2.Callback;

public interface RESTService {

    void getIPrintPrinters(Context context, String server, IPrintAccount account, ResultReceiver receiver);

    void getIPrintPrinter(Context context, String server, String printerName, IPrintAccount account, Callback<Printer2> callback);

}
