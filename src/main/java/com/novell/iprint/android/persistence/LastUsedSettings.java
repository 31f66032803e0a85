/*
 * Persists the last selected printer and its print options as JSON strings under two keys of one
 * private SharedPreferences file. setPrinterAndOption writes both keys together or removes both
 * together. getLastUsedPrinterOption parses the stored options. getLastUsedPrinter reads the
 * stored printer through getPrinter, checks that its server still exists and is enabled, and then
 * looks the printer up again by name and server id. Every read and write takes the lock on the
 * class object, so separate instances do not interleave their preference access.
 */
package com.novell.iprint.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.model.server.PrintServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all functionality related to persisting last used printer data
 */
public class LastUsedSettings {

    private static final String LOG_TAG = LastUsedSettings.class.getName();
    /**
     * Name of the preferences file that holds both the printer key and the options key.
     */
    private final String PREFS_NAME = "current_printer_prefs";

    private final String CURRENT_PRINTER_KEY = "current_printer";
    private final String CURRENT_PRINT_OPTION_KEY = "current_print_option";

    /**
     * Returns the stored printer
     *
     * @param aContext The application context
     * @return The stored printer
     */
    private PrinterItem getPrinter(Context aContext) {

        // The lock is the class object, not this instance, so calls through different
        // LastUsedSettings instances are serialized against each other.
        synchronized (LastUsedSettings.class) {
            SharedPreferences prefs = aContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            PrinterItem printer = null;
            // A null default means a missing key leaves printer null, so the method returns null
            // when nothing has been stored.
            String currentPrinterJson = prefs.getString(CURRENT_PRINTER_KEY,
                    null);
            if (currentPrinterJson != null) {
                try {
                    printer = new PrinterItem(new JSONObject(currentPrinterJson));
                } catch (JSONException e) {
                    // Malformed JSON is only logged and null is returned, so callers see a corrupt
                    // entry the same way as a missing one.
                    IPrintLogger.warn(LOG_TAG,
                            "Caught JSON exception while getting current used printer",
                            e);
                }

            }
            return printer;
        }
    }

    /**
     * Returns the print options stored for the last used printer
     *
     * @param aContext Application context
     * @return PrinterOptions for the printer
     */
    public PrinterOptions getLastUsedPrinterOption(Context aContext) {

        synchronized (LastUsedSettings.class) {
            SharedPreferences prefs = aContext
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            PrinterOptions printerOptions = null;
            String currentPrinterOptionJson = prefs.getString(
                    CURRENT_PRINT_OPTION_KEY, null);
            if (currentPrinterOptionJson != null) {
                try {
                    // As with the printer, an options entry that fails to parse yields null rather
                    // than an exception.
                    printerOptions = new PrinterOptions(new JSONObject(currentPrinterOptionJson));
                } catch (JSONException e) {
                    IPrintLogger.warn(LOG_TAG,
                            "Caught JSON exception while getting current used printer",
                            e);
                }
            }
            return printerOptions;
        }
    }

    /**
     * Store the selected printer and its associated print options
     *
     * @param aContext        Application context
     * @param printerItem     The printer selected
     * @param printerOptions  The print options for the printer
     */
    public void setPrinterAndOption(Context aContext, PrinterItem printerItem, PrinterOptions printerOptions) {

        synchronized (LastUsedSettings.class) {

            SharedPreferences.Editor editor = aContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

            // Both values must be non-null to be stored; otherwise both keys are removed. Writes
            // from this method therefore never leave a printer stored without options, or options
            // without a printer.
            if (printerItem != null && printerOptions != null) {
                IPrintLogger.debug(LOG_TAG,
                        "Setting current printer and option = "
                                + printerItem.getName());

                editor.putString(CURRENT_PRINTER_KEY, printerItem.toJSON()
                        .toString());
                editor.putString(CURRENT_PRINT_OPTION_KEY, printerOptions.toJSON().toString());
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a following read in this process already sees the new values.
                editor.apply();
            } else {
                editor.remove(CURRENT_PRINTER_KEY);
                editor.remove(CURRENT_PRINT_OPTION_KEY);
                editor.apply();
            }
        }
    }

    /**
     * Gets the last used printer
     *
     * @param appContext Application context
     * @return last used printer
     */
    public synchronized PrinterItem getLastUsedPrinter(Context appContext) {

        // getPrinter takes the class lock itself and releases it before the server check below
        // takes it again, while this method also holds the instance monitor.
        PrinterItem printer = getPrinter(appContext);
        if (printer != null) {
            synchronized (LastUsedSettings.class) {
                PrintServer server = PrintServer.getServerInfoById(appContext,
                        printer.getServerId());
                // If the stored printer's server has been removed or disabled, null is returned
                // even though the stored entry remains.
                if (server != null && server.isServerEnabled()) {
                    // The result comes from this lookup by name and server id, not from the
                    // deserialized copy, so a printer that no longer exists there is not returned.
                    return PrinterItem.getPrinterItemByNameAndServer(
                            appContext, printer.getName(),
                            printer.getServerId());
                }
            }
        }
        return null;
    }

}
