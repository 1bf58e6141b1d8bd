// Stand-in for the platform (absent here): platform error codes the module checks.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "系统错误：%s");
    public static final ErrorCode reportHeadEmpty = new ErrorCode("bos.reportHeadEmpty", "报表表头为空，无法打印。");
}
