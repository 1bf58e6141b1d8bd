// Stand-in for the platform (absent here): one row of a filter condition (JSON bean).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * "(" brackets, field, compare type ("=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like",
 * "in", "not in", "is null", "is not null"), values, ")" brackets, and the logic ("0"/"and" or
 * "1"/"or") joining this row to the next one.
 */
public class SimpleFilterRow implements Cloneable {

    private String leftBracket = "";
    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String rightBracket = "";
    private String logic = "0";

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    @Override
    public SimpleFilterRow clone() {
        try {
            SimpleFilterRow copy = (SimpleFilterRow) super.clone();
            copy.value = value == null ? null : new ArrayList<>(value);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
