/*
 * Turns stored printer records into the objects Android's print framework needs, and turns a
 * framework printer ID back into a record. createPrinterInfo names the printer through
 * getUniquePrinterName, maps its IPP state to a framework status and attaches capabilities built
 * from saved options, server defaults or built-in defaults. getPrinterItem later splits the
 * framework's local printer ID, which is that unique name, to find the record again. The other
 * static helpers list the favorite printers of enabled servers, expose a fixed media-size table
 * and start the credential dialog for a print job.
 */
package com.novell.iprint.android.service.nativeprint.utils;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.text.TextUtils;

import com.novell.iprint.android.R;
import com.novell.iprint.android.helpers.Constants;
import com.novell.iprint.android.ipp.enums.IPPPrinterState;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.printer.PrinterItem;
import com.novell.iprint.android.model.printeroptions.PrinterOptions;
import com.novell.iprint.android.model.server.PrintServer;
import com.novell.iprint.android.service.nativeprint.IPrintNativePrintService;
import com.novell.iprint.android.ui.page.nativeprint.IPrintNativePrintCredentialDialogActivity;

import java.util.HashMap;

public class NativePrintUtils {
    private static final String LOG_TAG = NativePrintUtils.class.getName();

    /**
     * Table from the eight framework media sizes offered in capabilities to short page-size names;
     * it is written only in the static block below, and getMediaSizeMap returns this same
     * instance.
     */
    private static final HashMap<PrintAttributes.MediaSize, String> mediaSizeMap;

    static {
        mediaSizeMap = new HashMap<>();
        mediaSizeMap.put(PrintAttributes.MediaSize.ISO_A4, "A4");
        mediaSizeMap.put(PrintAttributes.MediaSize.ISO_A3, "A3");
        mediaSizeMap.put(PrintAttributes.MediaSize.ISO_A5, "A5");
        mediaSizeMap.put(PrintAttributes.MediaSize.ISO_B4, "B4");
        mediaSizeMap.put(PrintAttributes.MediaSize.ISO_B5, "B5");
        mediaSizeMap.put(PrintAttributes.MediaSize.NA_LETTER, "Letter");
        mediaSizeMap.put(PrintAttributes.MediaSize.NA_LEGAL, "Legal");
        mediaSizeMap.put(PrintAttributes.MediaSize.NA_TABLOID, "Tabloid");
    }


    /**
     * Creates the android {@link android.print.PrinterInfo} object for the specified {@link com.novell.iprint.android.model.printer.PrinterItem}
     *
     * @param context
     * @param printService
     * @param printer
     * @param printerState
     * @param isPrintSupportEnabled
     * @return
     */
    public static PrinterInfo createPrinterInfo(Context context, PrintService printService, PrinterItem printer, int printerState, Boolean isPrintSupportEnabled) {
        //Printer name
        String printerName = getUniquePrinterName(context, printer);
        
        //Printer Status
        int printerStatus;
        // When print support is off, the printer is still listed but marked unavailable, whatever
        // state it reports.
        if (!isPrintSupportEnabled) {
            printerStatus = PrinterInfo.STATUS_UNAVAILABLE;
        } else {
            // State 4 gives busy and 5 (stopped) unavailable. State 3 and every other value
            // give idle.
            switch (printerState) {
                case IPPPrinterState.IDLE:
                    printerStatus = PrinterInfo.STATUS_IDLE;
                    break;
                case IPPPrinterState.PROCESSING:
                    printerStatus = PrinterInfo.STATUS_BUSY;
                    break;
                case IPPPrinterState.STOPPED:
                    printerStatus = PrinterInfo.STATUS_UNAVAILABLE;
                    break;
                default:
                    printerStatus = PrinterInfo.STATUS_IDLE;
            }
        }

        // The printer ID is generated from the unique name, so its local ID is that name, and
        // getPrinterItem relies on this to map an ID back to a stored printer. Example: display
        // name "Lab" on server "srv1" gives the local ID "Lab (srv1)".
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printService.generatePrinterId(printerName), printerName, printerStatus);

        // TextUtils.isEmpty treats null and "" alike, so the location is used whenever no
        // description text is stored.
        if (!TextUtils.isEmpty(printer.getDescription())) {
            builder.setDescription(printer.getDescription());
        } else {
            builder.setDescription(printer.getLocation());
        }
        builder.setCapabilities(getPrinterCapabilitiesBuilderFromPrintOptions(context, printService, printer, printerName).build());

        return builder.build();
    }

    /**
     * Returns {@link android.print.PrinterCapabilitiesInfo.Builder} object, built from the print options set by user
     * for the specified {@link com.novell.iprint.android.model.printer.PrinterItem}
     *
     * @param context
     * @param printService
     * @param printer
     * @param printerName
     * @return
     */
    private static PrinterCapabilitiesInfo.Builder getPrinterCapabilitiesBuilderFromPrintOptions(Context context, PrintService printService, PrinterItem printer, String printerName) {
        // Capabilities carry their own printer ID, made from the same unique name the caller gave
        // the PrinterInfo builder, so the two IDs match.
        PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printService.generatePrinterId(printerName));

        // Null means no saved options have been found yet. Only favorite printers are looked up by
        // printer ID, so a non-favorite always falls through to the server defaults or the
        // built-in defaults below.
        PrinterOptions printOptions = null;
        //  Attempt to retrieve user-set print options for this printer
        if (printer.isFavorite()) {
            printOptions = PrinterOptions.getPrinterOptions(context, printer.getPrinterId());
        }

        //  If that gives no results, try to get the default user preferred options for its server,
        //      otherwise use system defaults.
        if (printOptions == null) {
            // A missing server record is not treated as an error; it only selects the no-argument
            // PrinterOptions constructor.
            PrintServer printServer = PrintServer.getServerInfoById(context, printer.getServerId());
            if (printServer != null) {
                printOptions = new PrinterOptions(printServer);
            } else {
                printOptions = new PrinterOptions();
            }
        }

        //  Color capability
        builder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME |
                        PrintAttributes.COLOR_MODE_COLOR,
                printOptions.isColor() ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME);

        // Minimal margins
        builder.setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5));

        //  Resolution
        builder.addResolution(new PrintAttributes.Resolution("ID1", "High", 600, 600), true);


        //  Media/Paper sizes
        String defaultMediaSizeId = NativePrintUtils.getAndroidPrintMediaSize(printOptions.getPageSize()).getId();
        // All eight sizes are offered, and the default flag is true only for the size whose ID
        // matches the one from getAndroidPrintMediaSize. That method returns only one of these
        // eight sizes, so the capabilities always have exactly one default media size, which the
        // framework checks when they are built. Example: an unrecognized stored page size maps to
        // ISO_A4, so only this call passes true.
        builder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, defaultMediaSizeId.equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A4.getId()));
        builder.addMediaSize(PrintAttributes.MediaSize.ISO_A3, defaultMediaSizeId.equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A3.getId()));
        builder.addMediaSize(PrintAttributes.MediaSize.ISO_A5, defaultMediaSizeId.equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A5.getId()));
        builder.addMediaSize(PrintAttributes.MediaSize.ISO_B4, defaultMediaSizeId.equalsIgnoreCase(PrintAttributes.MediaSize.ISO_B4.getId()));
        builder.addMediaSize(PrintAttributes.MediaSize.ISO_B5, defaultMediaSizeId.equalsIgnoreCase(PrintAttributes.MediaSize.ISO_B5.getId()));
        builder.addMediaSize(PrintAttributes.MediaSize.NA_LETTER, defaultMediaSizeId.equalsIgnoreCase(PrintAttributes.MediaSize.NA_LETTER.getId()));
        builder.addMediaSize(PrintAttributes.MediaSize.NA_LEGAL, defaultMediaSizeId.equalsIgnoreCase(PrintAttributes.MediaSize.NA_LEGAL.getId()));
        builder.addMediaSize(PrintAttributes.MediaSize.NA_TABLOID, defaultMediaSizeId.equalsIgnoreCase(PrintAttributes.MediaSize.NA_TABLOID.getId()));


        //  Duplex modes
        setDuplexMode(builder, printOptions.isDuplex());

        // At this point both color modes are offered, with the saved color choice as the default.
        // The single 600x600 resolution is the default, and the minimum margins are 5 on each side
        // in the framework's unit of thousandths of an inch.
        return builder;
    }


    /**
     * Helper method to add duplex capabilities to the Capabilities builder
     *
     * @param builder
     * @param isDuplex
     */
    private static void setDuplexMode(PrinterCapabilitiesInfo.Builder builder, final boolean isDuplex) {
        // Short-edge duplex is never in the mask. The default has to be one of the offered modes,
        // so it is NONE or LONG_EDGE depending on the saved duplex option.
        int duplexMode = PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_LONG_EDGE;
        int defaultDuplexMode = PrintAttributes.DUPLEX_MODE_NONE;
        if (isDuplex) {
            defaultDuplexMode = PrintAttributes.DUPLEX_MODE_LONG_EDGE;
        }

        builder.setDuplexModes(duplexMode, defaultDuplexMode);
    }

    /**
     * Compares the stored page size, ignoring case, with each Constants.pageSize string. Any
     * unmatched string falls back to ISO_A4, so the result is always one of the eight sizes that
     * the capabilities offer.
     */
    private static PrintAttributes.MediaSize getAndroidPrintMediaSize(String pageSize) {
        if (pageSize.equalsIgnoreCase(Constants.pageSize.A4.getPageSize())) {
            return PrintAttributes.MediaSize.ISO_A4;
        } else if (pageSize.equalsIgnoreCase(Constants.pageSize.Letter.getPageSize())) {
            return PrintAttributes.MediaSize.NA_LETTER;
        } else if (pageSize.equalsIgnoreCase(Constants.pageSize.A3.getPageSize())) {
            return PrintAttributes.MediaSize.ISO_A3;
        } else if (pageSize.equalsIgnoreCase(Constants.pageSize.A5.getPageSize())) {
            return PrintAttributes.MediaSize.ISO_A5;
        } else if (pageSize.equalsIgnoreCase(Constants.pageSize.B4.getPageSize())) {
            return PrintAttributes.MediaSize.ISO_B4;
        } else if (pageSize.equalsIgnoreCase(Constants.pageSize.B5.getPageSize())) {
            return PrintAttributes.MediaSize.ISO_B5;
        } else if (pageSize.equalsIgnoreCase(Constants.pageSize.Legal.getPageSize())) {
            return PrintAttributes.MediaSize.NA_LEGAL;
        } else if (pageSize.equalsIgnoreCase(Constants.pageSize.Tabloid.getPageSize())) {
            return PrintAttributes.MediaSize.NA_TABLOID;
        } else {
            return PrintAttributes.MediaSize.ISO_A4;
        }
    }

    /**
     * Builds "<name> (<server>)". It prefers the display name and uses the plain name only when
     * the display name is null or empty; the server part comes from the record found by the
     * printer's server ID. This string doubles as the framework's local printer ID, so a change to
     * its format also needs a matching change to the split in getPrinterItem.
     */
    public static String getUniquePrinterName(Context context, PrinterItem printer) {
        StringBuilder printerName = new StringBuilder();
        if (!TextUtils.isEmpty(printer.getDisplayName())) {
            printerName.append(printer.getDisplayName());
        } else {
            printerName.append(printer.getName());
            IPrintLogger.debug(LOG_TAG, "Printer item name: " + printer.getName());
        }
        printerName.append(" (");
        printerName.append(PrintServer.getServerInfoById(context, printer.getServerId()).getServer());
        printerName.append(")");

        IPrintLogger.debug(LOG_TAG, "Printer Name: " + printerName.toString());

        return printerName.toString();
    }


    /**
     * Returns the Media Sizes supported by Android's native print svcs.
     * (Helper method to insulate callers from having to instantiate the mediaSizeMap.
     *
     * @return
     */
    public static HashMap<PrintAttributes.MediaSize, String> getMediaSizeMap() {
        // Returns the shared map itself rather than a copy, so a change made by one caller is seen
        // by every other caller.
        return mediaSizeMap;
    }


    /**
     * Launches the credential dialog
     *
     * @param context
     * @param printJob
     * @param flags
     * @param prevCredAttemptFail
     */
    public static void promptCredentialDialog(Context context, PrintJob printJob, int flags, boolean prevCredAttemptFail) {
        //  Print job information
        IPrintLogger.debug(LOG_TAG, "Prmpting dialog for job = " + printJob.getInfo().getPrinterId().getLocalId());
        ActivityOptions options = ActivityOptions
                .makeCustomAnimation(context, R.anim.zoom_out, R.anim.zoom_in);
        Intent intent = new Intent(context, IPrintNativePrintCredentialDialogActivity.class);
        // Starting an activity from a Context that is not an Activity, such as a print service,
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The dialog learns about the request only through these three extras: the job's
        // PrintJobInfo, the caller's flags passed on unchanged, and whether the previous
        // credential attempt failed.
        intent.putExtra(IPrintNativePrintService.EXTRA_PRINT_JOB_INFO, printJob.getInfo());
        intent.putExtra(IPrintNativePrintService.EXTRA_CRED_REQUIRED_FLAG, flags);
        intent.putExtra(IPrintNativePrintService.EXTRA_PREV_CRED_ATTEMPT_FAILED, prevCredAttemptFail);

        context.startActivity(intent, options.toBundle());
    }

    /**
     * Reverses getUniquePrinterName and looks the printer up by name or display name on that
     * server. Example: "Lab (A) (srv1)" splits at the last " (" and at the final ")" into "Lab
     * (A)" and "srv1", and String.split drops the trailing empty string. An ID without " (" yields
     * one part, so the method returns null.
     */
    public static PrinterItem getPrinterItem(Context context, PrinterId id) {
        String displayName, serverName, uniquePrinterName;
        uniquePrinterName = id.getLocalId();
        // The unique name has the form "<printer> (<server>)". It is split at the last " (" and
        // the closing ")", since the printer's name may hold parentheses of its own.
        String[] result = uniquePrinterName.split(" \\((?=[^(]*$)|\\)$");
        if (result.length == 2) {
            displayName = result[0].trim();
            serverName = result[1].trim();
            return PrinterItem.getPrinterItemByNameOrDisplayNameAndServer(context, displayName, serverName);
        }
        return null;
    }

    public static PrinterItem[] getPublishedPrinters(Context context) {
        // The result, null included, goes back to the caller unchanged; only the log message
        // depends on it.
        PrinterItem[] publishedPrinters = PrinterItem.getFavoritePrintersOfEnabledServers(context);
        if (publishedPrinters != null) {
            IPrintLogger.debug(LOG_TAG, "number of printers: " + publishedPrinters.length);
        } else {
            IPrintLogger.debug(LOG_TAG, "No printers to be published.");
        }

        return publishedPrinters;
    }

}
