// Stand-in for the platform (absent here): turns a filter condition into a QFilter on the entity, and a description.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

/**
 * Rows are read as "(... field op value ...) logic": AND binds tighter than OR, brackets group.
 * A date value "@today" is the current day of the time service.
 */
public class FilterBuilder {

    private static final List<String> COMPARE_TYPES = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=",
            "like", "not like", "in", "not in", "is null", "is not null");
    private static final String PROJECT = "bos-entity-core";

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private ITimeService timeService;
    private QFilter qFilter;
    private String filterString = "";

    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean isMainEntity) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setTimeService(ITimeService timeService) {
        this.timeService = timeService;
    }

    /** Accepted for the caller's sake; no compare type of the stand-in needs user facts. */
    public void setUserService(IUserService userService) {
    }

    public void buildFilter(boolean ignoreInvalid) {
        qFilter = null;
        filterString = "";
        if (condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
            return;
        }
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            addBrackets(row.getLeftBracket(), '(');
            tokens.add(row);
            addBrackets(row.getRightBracket(), ')');
            if (i < rows.size() - 1) {
                String logic = String.valueOf(row.getLogic()).trim().toLowerCase(Locale.ROOT);
                tokens.add("1".equals(logic) || "or".equals(logic) ? "OR" : "AND");
            }
        }
        pos = 0;
        Part part = expression();
        if (pos < tokens.size()) {
            throw error("过滤条件的括号不匹配。");
        }
        qFilter = part.filter;
        filterString = part.text;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String getFilterString() {
        return filterString;
    }

    private void addBrackets(String brackets, char bracket) {
        if (brackets != null) {
            for (char c : brackets.toCharArray()) {
                if (c == bracket) {
                    tokens.add(String.valueOf(bracket));
                }
            }
        }
    }

    private static class Part {
        private final QFilter filter;
        private final String text;

        Part(QFilter filter, String text) {
            this.filter = filter;
            this.text = text;
        }
    }

    private Part expression() {
        Part left = term();
        while (pos < tokens.size() && "OR".equals(tokens.get(pos))) {
            pos++;
            Part right = term();
            left = new Part(left.filter.or(right.filter), left.text + " OR " + right.text);
        }
        return left;
    }

    private Part term() {
        Part left = factor();
        while (pos < tokens.size() && "AND".equals(tokens.get(pos))) {
            pos++;
            Part right = factor();
            left = new Part(left.filter.and(right.filter), left.text + " AND " + right.text);
        }
        return left;
    }

    private Part factor() {
        if (pos >= tokens.size()) {
            throw error("过滤条件的括号不匹配。");
        }
        Object token = tokens.get(pos++);
        if ("(".equals(token)) {
            Part inner = expression();
            if (pos >= tokens.size() || !")".equals(tokens.get(pos))) {
                throw error("过滤条件的括号不匹配。");
            }
            pos++;
            return new Part(inner.filter, "(" + inner.text + ")");
        }
        if (!(token instanceof SimpleFilterRow)) {
            throw error("过滤条件的括号不匹配。");
        }
        return condition((SimpleFilterRow) token);
    }

    private Part condition(SimpleFilterRow row) {
        String fieldName = row.getFieldName();
        IDataEntityProperty prop = findProperty(entityType, fieldName);
        if (prop == null) {
            throw error("过滤条件中的字段“%s”不存在。", fieldName);
        }
        String cp = row.getCompareType() == null ? "" : row.getCompareType().trim().toLowerCase(Locale.ROOT);
        if (!COMPARE_TYPES.contains(cp)) {
            throw error("字段“%s”的比较方式“%s”不受支持。", fieldName, row.getCompareType());
        }
        boolean pathEndsAtProp = fieldName.toLowerCase(Locale.ROOT).endsWith(prop.getName().toLowerCase(Locale.ROOT));
        String queryField = prop instanceof BasedataProp && pathEndsAtProp ? fieldName + ".id" : fieldName;
        List<Object> values = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue fv : row.getValue()) {
                if (fv != null && fv.getValue() != null && !fv.getValue().trim().isEmpty()) {
                    values.add(pathEndsAtProp ? convert(prop, fv.getValue().trim()) : fv.getValue().trim());
                    texts.add("'" + fv.getValue().trim() + "'");
                }
            }
        }
        String caption = caption(prop);
        if (cp.endsWith("null")) {
            return new Part(new QFilter(queryField, cp, null), caption + " " + cp);
        }
        if (values.isEmpty()) {
            throw error("字段“%s”的比较值为空。", fieldName);
        }
        Object value;
        if (cp.endsWith("in")) {
            value = values;
        } else if (cp.endsWith("like")) {
            String v = String.valueOf(values.get(0));
            value = v.contains("%") ? v : "%" + v + "%";
        } else {
            value = values.get(0);
        }
        String text = cp.endsWith("in") ? "(" + String.join(", ", texts) + ")" : texts.get(0);
        return new Part(new QFilter(queryField, cp, value), caption + " " + cp + " " + text);
    }

    /** Resolves "field", "entry.field" and "basedata.field" paths from the entity's head. */
    private static IDataEntityProperty findProperty(IDataEntityType type, String path) {
        if (type == null || path == null || path.isEmpty()) {
            return null;
        }
        String[] parts = path.split("\\.", 2);
        IDataEntityProperty prop = type.getProperties().get(parts[0]);
        if (prop == null || parts.length == 1) {
            return prop;
        }
        if (prop instanceof ICollectionProperty) {
            return findProperty(((ICollectionProperty) prop).getItemType(), parts[1]);
        }
        return prop instanceof BasedataProp ? prop : null;
    }

    private Object convert(IDataEntityProperty prop, String text) {
        if (prop instanceof DateTimeProp) {
            if ("@today".equalsIgnoreCase(text)) {
                Date now = timeService != null ? timeService.getCurrentSystemTime() : new Date();
                return parseDate(new SimpleDateFormat("yyyy-MM-dd").format(now), prop);
            }
            return parseDate(text, prop);
        }
        if (prop instanceof TimeProp && text.contains(":")) {
            String[] hms = text.split(":");
            int seconds = 0;
            for (int i = 0; i < 3; i++) {
                seconds = seconds * 60 + (i < hms.length ? Integer.parseInt(hms[i].trim()) : 0);
            }
            return seconds;
        }
        if (prop instanceof BasedataProp && text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if (Number.class.isAssignableFrom(prop.getPropertyType()) && text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        return text;
    }

    private Date parseDate(String text, IDataEntityProperty prop) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw error("字段“%s”的日期值“%s”无效。", prop.getName(), text);
    }

    private static String caption(IDataEntityProperty prop) {
        if (prop instanceof FieldProp && ((FieldProp) prop).getDisplayName() != null) {
            return ((FieldProp) prop).getDisplayName().getLocaleValue();
        }
        return prop.getName();
    }

    private static IllegalArgumentException error(String text, Object... args) {
        return new IllegalArgumentException(ResManager.loadKDString(text, "FilterBuilder", PROJECT, args));
    }
}
