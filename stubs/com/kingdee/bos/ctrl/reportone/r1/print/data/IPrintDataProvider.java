// Stand-in for the platform (absent here): the data source an old-style print template reads.
package com.kingdee.bos.ctrl.reportone.r1.print.data;

public interface IPrintDataProvider {
}
