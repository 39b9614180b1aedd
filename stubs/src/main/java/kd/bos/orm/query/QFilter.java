// Stand-in for the platform's query filter (the real platform is not here). and/or change this filter and return it.
package kd.bos.orm.query;

public class QFilter {

    private Expr expr;

    public QFilter(String property, String cp, Object value) {
        this.expr = Expr.cmp(property, cp, value);
    }

    private QFilter(String text, Object[] params) {
        this.expr = Expr.parse(text, params);
    }

    // A filter from text, e.g. "1=1", "a.b is not null", "qty > ?" with params.
    public static QFilter of(String text, Object... params) {
        return new QFilter(text, params);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            expr = Expr.and(expr, other.expr);
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            expr = Expr.or(expr, other.expr);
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

    // Stand-in only: the condition as the store evaluates it.
    public Expr getExpr() {
        return expr;
    }
}
