package kd.bos.print.matchtpl;

/**
 * Kind of view a print runs on. It decides which matching rules apply, for example only bill and
 * list views check bill types.
 */
public enum ViewType {
	BILL,
	LIST,
	MOBILE,
	MOBILE_LIST,
	REPORT,
	OTHER
}
