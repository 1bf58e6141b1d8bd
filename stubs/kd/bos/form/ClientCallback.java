// Stand-in for the platform (absent here): code run on the server when the browser answers a client method call.
package kd.bos.form;

public class ClientCallback {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void afterCallClientMethod(ClientMethodResult ret) {
    }
}
