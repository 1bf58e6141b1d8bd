package kd.bos.form.operate.printop;

/**
 * A form plugin that wants to hear when a print task has been sent. It is called after the print
 * services have produced the task result and before the result is shown or downloaded.
 */
public interface IPrintOperatePlugin {

    /**
     * Clearing doNext on the event stops the normal flow, and later plugins are not called.
     */
    void afterDoPrintOperation(AfterDoPrintEventArgs e);
}
