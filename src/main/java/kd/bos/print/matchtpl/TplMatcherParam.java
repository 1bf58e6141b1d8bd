package kd.bos.print.matchtpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;

/**
 * Input of a template match: the entity and page printed from, the selected bill keys, the job
 * name, the app used for permission checks, the kind of view and the operation's option.
 */
public class TplMatcherParam {

	private String entityId;
	private String pageId;
	private List<Object> pkIds = new ArrayList<>(0);
	private String pdfName;
	private String appId;
	private ViewType viewType = ViewType.OTHER;
	private OperateOption option = OperateOption.create();

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public List<Object> getPkIds() {
		return pkIds;
	}

	public void setPkIds(List<Object> pkIds) {
		this.pkIds = pkIds;
	}

	public String getPdfName() {
		return pdfName;
	}

	public void setPdfName(String pdfName) {
		this.pdfName = pdfName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public ViewType getViewType() {
		return viewType;
	}

	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}
}
