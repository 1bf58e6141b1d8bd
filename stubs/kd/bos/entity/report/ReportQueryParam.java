// Stand-in for the platform (absent here): the query parameter of a report (handed to plugins as is).
package kd.bos.entity.report;

public class ReportQueryParam {
}
