// Stand-in for the platform (absent here): a query condition (field, operator, value) joined with and/or, testable on a row.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A filter tests its own condition, then folds in each joined filter in the order added, without
 * and-before-or precedence, so a.or(b).and(c) means (a or b) and c. A dotted path through a
 * non-empty entry collection gives one value per entry row, and the condition holds if any value
 * meets it. Values are reduced first: an entity to its pk, a locale string to its locale value,
 * booleans and "true"/"false" to "1"/"0", dates to milliseconds. Two values compare as decimals
 * when both parse, else as text, and for equality null matches blank text. An unknown operator
 * throws when tested.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Joins the filter to this one (this one changes) and returns this. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Evaluates the condition and its joined filters, left to right, on the row. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** True when one value at the path (rows of an entry on the way each give one) meets the condition. */
    private boolean testSelf(DynamicObject row) {
        for (Object actual : valuesAt(row, property)) {
            if (testValue(plain(actual))) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> valuesAt(DynamicObject row, String path) {
        List<Object> list = new ArrayList<>();
        int dot = path.indexOf('.');
        Object head = dot > 0 && !row.containsProperty(path) ? row.get(path.substring(0, dot)) : null;
        if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
            for (DynamicObject entryRow : (DynamicObjectCollection) head) {
                list.addAll(valuesAt(entryRow, path.substring(dot + 1)));
            }
        } else {
            list.add(head instanceof DynamicObjectCollection ? null : row.get(path));
        }
        return list;
    }

    private boolean testValue(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(value));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(value));
            case "is null":
                return actual == null || actual.toString().trim().isEmpty();
            case "is not null":
                return actual != null && !actual.toString().trim().isEmpty();
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object v : items(value)) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v instanceof String && ((String) v).contains(",")) {
            for (String s : ((String) v).split(",")) {
                list.add(s.trim());
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if ("true".equalsIgnoreCase(String.valueOf(v)) || "false".equalsIgnoreCase(String.valueOf(v))) {
            return "true".equalsIgnoreCase(v.toString()) ? "1" : "0";
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean same(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (a == null || b == null) {
            return isBlank(a) && isBlank(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean isBlank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    private static int compare(Object actual, Object expected) {
        Object a = plain(actual);
        Object b = plain(expected);
        if (b == null) {
            return a == null ? 0 : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.contains("null") ? "" : " " + value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }
}
