// Stand-in for the platform (absent here): client apps a page may run in.
package kd.bos.login.service.dto;

public enum AppType {
    DingTalk;

    public String getName() {
        return name();
    }
}
