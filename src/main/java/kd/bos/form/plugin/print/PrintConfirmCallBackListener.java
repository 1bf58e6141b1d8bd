package kd.bos.form.plugin.print;

import kd.bos.form.ClientCallback;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Answer to the "no default printer or template" confirm of
 * {@link PrintOperationHelper#printerSettingTips}: Yes opens the print settings of the view, No or
 * closing the box does nothing.
 */
public class PrintConfirmCallBackListener extends ClientCallback implements IConfirmCallBack {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (MessageBoxResult.Yes == event.getResult()) {
            this.getView().invokeOperation("printsetting");
        }
    }
}
