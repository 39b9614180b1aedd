// Stand-in for the platform's query filter (the real platform is not here). and/or change this filter and return it.
package kd.bos.orm.query;

public class QFilter {

    private final String property;
    private final Object value;
    private Expr expr;
    private String text;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
        this.expr = Expr.cmp(property, cp, value);
        this.text = property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
    }

    private QFilter(String text, Object[] params) {
        this.property = null;
        this.value = null;
        this.expr = Expr.parse(text, params);
        this.text = text;
    }

    // A filter from text, e.g. "1=1", "a.b is not null", "qty > ?" with params.
    public static QFilter of(String text, Object... params) {
        return new QFilter(text, params);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            expr = Expr.and(expr, other.expr);
            text = "(" + text + ") and (" + other.text + ")";
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            expr = Expr.or(expr, other.expr);
            text = "(" + text + ") or (" + other.text + ")";
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    // Stand-in only: the condition as the store evaluates it.
    public Expr getExpr() {
        return expr;
    }

    @Override
    public String toString() {
        return text;
    }
}
