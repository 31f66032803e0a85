/*
 * Holds a server's configuration as Gson reads it: a proxy server hostname, global printing
 * options and a list of printer models. The list is stored and returned as the same reference, so
 * callers share it.
 */
package com.novell.iprint.android.service.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ServerConfig {

	@Expose
	private String proxyServerHostname;

    @Expose
    private GlobalPrintingOptions globalPrintingOptions;

    @Expose
    private List<PrinterModel> printers;

    public String getProxyServerHostname() {
        return proxyServerHostname;
    }

    public void setProxyServerHostname(String proxyServerHostname) {
        this.proxyServerHostname = proxyServerHostname;
    }

    public GlobalPrintingOptions getGlobalPrintingOptions() {
        return globalPrintingOptions;
    }

    public void setGlobalPrintingOptions(GlobalPrintingOptions globalPrintingOptions) {
        this.globalPrintingOptions = globalPrintingOptions;
    }

    /**
     * The accessors say printer models, but Gson matches the field name printers, as no
     * SerializedName annotation renames it.
     */
    public List<PrinterModel> getPrinterModels() {
        return printers;
    }

    public void setPrinterModels(List<PrinterModel> printers) {
        this.printers = printers;
    }
}
