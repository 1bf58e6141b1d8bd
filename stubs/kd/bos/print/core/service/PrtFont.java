// Stand-in for the platform (absent here): a print font: names and its font file.
package kd.bos.print.core.service;

public class PrtFont {
    private final String name;
    private final String enName;
    private final String fileName;
    private final boolean defaultFont;

    public PrtFont(String name, String enName, String fileName, boolean defaultFont) {
        this.name = name;
        this.enName = enName;
        this.fileName = fileName;
        this.defaultFont = defaultFont;
    }

    public String getName() {
        return name;
    }

    public String getEnName() {
        return enName;
    }
}
