package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.print.PrintJob;

/**
 * Working result of a template match: the jobs found, the level that ended the match, the bills
 * left without a template, the templates that matched or stayed unused, and the messages for the
 * user. The lists and the message builder are never null; the setters keep the given list itself.
 */
public class TplMatcherResult {

	private int endMatchLevel;
	private List<PrintJob> matchPrintJob = new ArrayList<>(10);
	private List<Object> unMatchBillIds = new ArrayList<>(10);
	private List<String> unUseTempIds = new ArrayList<>(10);
	private final List<String> invisibleFilterTemplateId = new ArrayList<>(10);
	private final Set<String> matchFilterTemplateId = new LinkedHashSet<>(16);
	private final StringBuilder errorMsg = new StringBuilder();

	public int getEndMatchLevel() {
		return endMatchLevel;
	}

	public void setEndMatchLevel(int endMatchLevel) {
		this.endMatchLevel = endMatchLevel;
	}

	public List<PrintJob> getMatchPrintJob() {
		return matchPrintJob;
	}

	public void setMatchPrintJob(List<PrintJob> matchPrintJob) {
		this.matchPrintJob = matchPrintJob == null ? new ArrayList<>(10) : matchPrintJob;
	}

	public List<Object> getUnMatchBillIds() {
		return unMatchBillIds;
	}

	public void setUnMatchBillIds(List<Object> unMatchBillIds) {
		this.unMatchBillIds = unMatchBillIds == null ? new ArrayList<>(10) : unMatchBillIds;
	}

	public List<String> getUnUseTempIds() {
		return unUseTempIds;
	}

	public void setUnUseTempIds(List<String> unUseTempIds) {
		this.unUseTempIds = unUseTempIds == null ? new ArrayList<>(10) : unUseTempIds;
	}

	/**
	 * Templates of conditions that took only part of the selected bills.
	 */
	public List<String> getInvisibleFilterTemplateId() {
		return invisibleFilterTemplateId;
	}

	/**
	 * Templates of the jobs built from conditions.
	 */
	public Set<String> getMatchFilterTemplateId() {
		return matchFilterTemplateId;
	}

	public StringBuilder getErrorMsg() {
		return errorMsg;
	}
}
