/*
 * Bundles a job action, the walk-up job it targets and a destination printer name into one object
 * whose fields Gson reads and writes, since each is marked with Expose.
 */
package com.novell.iprint.android.service.model;

import com.google.gson.annotations.Expose;

public class JobActionDto {

	@Expose
	private JobActionEnum jobAction;

	@Expose
	private WalkupJob jobDto;

	@Expose
	private String destPrinter;

	public JobActionEnum getJobAction() {
		return jobAction;
	}

	public void setJobAction(JobActionEnum jobAction) {
		this.jobAction = jobAction;
	}

	public WalkupJob getJobDto() {
		return jobDto;
	}

	public void setJobDto(WalkupJob jobDto) {
		this.jobDto = jobDto;
	}

	public String getDestPrinter() {
		return destPrinter;
	}

	public void setDestPrinter(String destPrinter) {
		this.destPrinter = destPrinter;
	}
	
}
