// Stand-in for the platform (absent here): print limits, from system property "print.reportbatchsize".
package kd.bos.print.core.utils;

public class PrintConst {

    /** Report rows per PDF file when a report is printed in batches. */
    public static int getReportBatchSize() {
        return Integer.getInteger("print.reportbatchsize", 5000);
    }
}
