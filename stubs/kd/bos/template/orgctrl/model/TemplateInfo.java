// Stand-in for the platform (absent here): id, name and biz type of a print template.
package kd.bos.template.orgctrl.model;

public class TemplateInfo {

    private final String id;
    private final String name;
    private final String bizType;

    public TemplateInfo(String id, String name, String bizType) {
        this.id = id;
        this.name = name;
        this.bizType = bizType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBizType() {
        return bizType;
    }
}
