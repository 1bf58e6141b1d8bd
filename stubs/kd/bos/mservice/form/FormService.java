// Stand-in for the platform (absent here): form metadata service.
package kd.bos.mservice.form;

public interface FormService {

    String getAppId(String formId);
}
