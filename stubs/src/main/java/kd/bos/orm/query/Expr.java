// Stand-in for the platform's query expression engine (the real platform is not here): parses and evaluates select items and filters.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class Expr {

    public interface Resolver {
        Object get(String path);
    }

    private final String op;
    private final Object val;
    private final Expr[] args;

    private Expr(String op, Object val, Expr... args) {
        this.op = op;
        this.val = val;
        this.args = args;
    }

    public static Expr lit(Object v) {
        return new Expr("lit", v);
    }

    public static Expr path(String p) {
        return new Expr("path", p.trim());
    }

    public static Expr and(Expr a, Expr b) {
        return new Expr("and", null, a, b);
    }

    public static Expr or(Expr a, Expr b) {
        return new Expr("or", null, a, b);
    }

    // The condition of new QFilter(property, cp, value).
    public static Expr cmp(String property, String cp, Object value) {
        String c = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        Expr p = parse(property);
        boolean not = c.startsWith("not ");
        switch (not ? c.substring(4) : c) {
            case "in":
                List<Expr> items = new ArrayList<>();
                items.add(p);
                for (Object v : flatten(value)) {
                    items.add(lit(v));
                }
                Expr in = new Expr("in", null, items.toArray(new Expr[0]));
                return not ? new Expr("not", null, in) : in;
            case "like":
                Expr like = new Expr("like", null, p, lit(value));
                return not ? new Expr("not", null, like) : like;
            case "is null":
                return new Expr("isnull", null, p);
            case "is not null":
                return new Expr("not", null, new Expr("isnull", null, p));
            case "<>":
                return new Expr("!=", null, p, lit(value));
            default:
                return new Expr(c, null, p, lit(value));
        }
    }

    public void paths(List<String> out) {
        if ("path".equals(op)) {
            out.add((String) val);
        }
        for (Expr a : args) {
            a.paths(out);
        }
    }

    public boolean test(Resolver r) {
        return Boolean.TRUE.equals(eval(r));
    }

    public Object eval(Resolver r) {
        switch (op) {
            case "lit":
                return val;
            case "path":
                return r.get((String) val);
            case "and":
                return args[0].test(r) && args[1].test(r);
            case "or":
                return args[0].test(r) || args[1].test(r);
            case "not":
                // Logic here has only two values. A comparison with a null side is false, so not
                // turns it true. In SQL, NOT of unknown stays unknown and the row is dropped.
                return !args[0].test(r);
            case "isnull":
                return args[0].eval(r) == null;
            case "in": {
                Object x = args[0].eval(r);
                for (int i = 1; i < args.length; i++) {
                    for (Object v : flatten(args[i].eval(r))) {
                        // A null tested value, or a null item in the list, never matches here. So
                        // not in holds when nothing else matches, whereas SQL gives unknown for x
                        // NOT IN (1, NULL).
                        if (eq(x, v)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            case "like": {
                Object x = args[0].eval(r);
                Object p = args[1].eval(r);
                if (x == null || p == null) {
                    return false;
                }
                // Only % and _ act as wildcards; there is no ESCAPE clause as in SQL. The (?s)
                // flag lets both wildcards cross line breaks.
                String re = ("\\Q" + toStr(p) + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return toStr(x).matches("(?s)" + re);
            }
            case "case":
                for (int i = 0; i + 1 < args.length; i += 2) {
                    if (args[i].test(r)) {
                        return args[i + 1].eval(r);
                    }
                }
                return args.length % 2 == 1 ? args[args.length - 1].eval(r) : null;
            case "fn":
                return fn((String) val, r);
            case "neg": {
                BigDecimal x = toDecimal(args[0].eval(r));
                return x == null ? null : x.negate();
            }
            case "+":
            case "-":
            case "*":
            case "/": {
                BigDecimal x = toDecimal(args[0].eval(r));
                BigDecimal y = toDecimal(args[1].eval(r));
                if (x == null || y == null) {
                    return null;
                }
                switch (op) {
                    case "+":
                        return x.add(y);
                    case "-":
                        return x.subtract(y);
                    case "*":
                        return x.multiply(y);
                    default:
                        // Dividing by zero gives null here, whereas standard SQL raises a
                        // division-by-zero error. Other quotients are rounded to DECIMAL64's 16
                        // digits, so 1/3 gives 0.3333333333333333.
                        return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
                }
            }
            default: {
                Integer c = compare(args[0].eval(r), args[1].eval(r));
                if (c == null) {
                    // With a null side, every comparison operator, including !=, is false. This
                    // matches SQL's where-clause result, though not comes out differently (see
                    // above).
                    return false;
                }
                switch (op) {
                    case "=":
                        return c == 0;
                    case "!=":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    default:
                        // Besides the listed operators, an op name that Expr.cmp passes through
                        // from its cp argument reaches here and throws at evaluation rather than
                        // when the filter is built.
                        throw new IllegalArgumentException("Unsupported operator: " + op);
                }
            }
        }
    }

    private Object fn(String name, Resolver r) {
        Object x = args.length > 0 ? args[0].eval(r) : null;
        switch (name) {
            case "abs":
                return x == null ? null : toDecimal(x).abs();
            case "upper":
                return x == null ? null : toStr(x).toUpperCase();
            case "lower":
                return x == null ? null : toStr(x).toLowerCase();
            case "isnull":
            case "coalesce":
            case "ifnull":
                for (Expr a : args) {
                    Object v = a.eval(r);
                    if (v != null) {
                        return v;
                    }
                }
                return null;
            default:
                // Only abs, upper, lower, isnull, coalesce and ifnull are known here. Any other
                // function a database would run throws instead.
                throw new IllegalArgumentException("Unsupported function: " + name);
        }
    }

    // ---- values -------------------------------------------------------------------------------

    public static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v instanceof Number ? toDecimal(v) : v;
    }

    public static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    // SQL-like comparison: null when either side is null.
    public static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                BigDecimal x = toDecimal(a);
                BigDecimal y = toDecimal(b);
                if (x != null && y != null) {
                    return x.compareTo(y);
                }
            } catch (NumberFormatException e) {
                // not both numbers: compared as text below
            }
            return toStr(a).compareTo(toStr(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        // Text is ordered by Java's case-sensitive character codes rather than by a database
        // collation, so 'B' sorts before 'a'.
        return a.toString().compareTo(b.toString());
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    // ---- parser -------------------------------------------------------------------------------

    public static Expr parse(String text, Object... params) {
        Parser p = new Parser(text, params);
        Expr e = p.expr();
        if (p.pos < p.toks.size()) {
            throw new IllegalArgumentException("Cannot parse: " + text);
        }
        return e;
    }

    // A select list: each item is {name, Expr}; the name is the alias, else the text as written.
    public static List<Object[]> parseSelect(String text) {
        List<Object[]> items = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return items;
        }
        Parser p = new Parser(text, new Object[0]);
        while (p.pos < p.toks.size()) {
            int from = p.peek().from;
            Expr e = p.expr();
            int to = p.toks.get(p.pos - 1).to;
            String name = text.substring(from, to).trim();
            if (p.isWord("as")) {
                p.pos++;
            }
            if (p.pos < p.toks.size() && p.peek().kind == 'w') {
                name = p.toks.get(p.pos++).text;
            }
            items.add(new Object[]{name, e});
            if (p.pos < p.toks.size()) {
                p.expect(",");
            }
        }
        return items;
    }

    private static final class Tok {
        final char kind;
        final String text;
        final int from;
        final int to;

        Tok(char kind, String text, int from, int to) {
            this.kind = kind;
            this.text = text;
            this.from = from;
            this.to = to;
        }
    }

    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "is", "null", "in", "like",
            "case", "when", "then", "else", "end", "as");

    private static final class Parser {
        final List<Tok> toks = new ArrayList<>();
        final Object[] params;
        int pos;
        int param;

        Parser(String s, Object[] params) {
            this.params = params;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                int from = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (i < s.length()) {
                        if (s.charAt(i) == '\'') {
                            if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(s.charAt(i++));
                    }
                    i++;
                    toks.add(new Tok('s', sb.toString(), from, i));
                } else if (Character.isDigit(c)) {
                    while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                        i++;
                    }
                    toks.add(new Tok('n', s.substring(from, i), from, i));
                } else if (Character.isLetter(c) || c == '_') {
                    while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                        i++;
                    }
                    toks.add(new Tok('w', s.substring(from, i), from, i));
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    String t = Arrays.asList("!=", "<>", "<=", ">=").contains(two) ? two : String.valueOf(c);
                    i += t.length();
                    toks.add(new Tok('o', t, from, i));
                }
            }
        }

        Tok peek() {
            return pos < toks.size() ? toks.get(pos) : new Tok('e', "", 0, 0);
        }

        boolean isWord(String w) {
            Tok t = peek();
            return t.kind == 'w' && t.text.equalsIgnoreCase(w);
        }

        boolean isOp(String o) {
            Tok t = peek();
            return t.kind == 'o' && t.text.equals(o);
        }

        void expect(String s) {
            if (!(isOp(s) || isWord(s))) {
                throw new IllegalArgumentException("Expected '" + s + "' at token " + pos + " but found '" + peek().text + "'");
            }
            pos++;
        }

        Expr expr() {
            Expr e = and();
            while (isWord("or")) {
                pos++;
                e = or(e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (isWord("and")) {
                pos++;
                e = Expr.and(e, not());
            }
            return e;
        }

        Expr not() {
            if (isWord("not")) {
                pos++;
                return new Expr("not", null, not());
            }
            return cmp();
        }

        Expr cmp() {
            Expr e = add();
            Tok t = peek();
            if (t.kind == 'o' && Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=").contains(t.text)) {
                pos++;
                return new Expr("<>".equals(t.text) ? "!=" : t.text, null, e, add());
            }
            if (isWord("is")) {
                pos++;
                boolean not = isWord("not");
                if (not) {
                    pos++;
                }
                expect("null");
                Expr n = new Expr("isnull", null, e);
                return not ? new Expr("not", null, n) : n;
            }
            boolean not = false;
            if (isWord("not")) {
                pos++;
                not = true;
            }
            Expr r;
            if (isWord("in")) {
                pos++;
                expect("(");
                List<Expr> items = new ArrayList<>();
                items.add(e);
                do {
                    items.add(expr());
                } while (isOp(",") && pos++ >= 0);
                expect(")");
                r = new Expr("in", null, items.toArray(new Expr[0]));
            } else if (isWord("like")) {
                pos++;
                r = new Expr("like", null, e, add());
            } else if (not) {
                throw new IllegalArgumentException("Expected in/like after not");
            } else {
                return e;
            }
            return not ? new Expr("not", null, r) : r;
        }

        Expr add() {
            Expr e = mul();
            while (isOp("+") || isOp("-")) {
                String o = toks.get(pos++).text;
                e = new Expr(o, null, e, mul());
            }
            return e;
        }

        Expr mul() {
            Expr e = unary();
            while (isOp("*") || isOp("/")) {
                String o = toks.get(pos++).text;
                e = new Expr(o, null, e, unary());
            }
            return e;
        }

        Expr unary() {
            if (isOp("-")) {
                pos++;
                return new Expr("neg", null, unary());
            }
            return primary();
        }

        Expr primary() {
            Tok t = peek();
            pos++;
            switch (t.kind) {
                case 'n':
                    return lit(t.text.contains(".") ? new BigDecimal(t.text) : (Object) Long.valueOf(t.text));
                case 's':
                    return lit(t.text);
                case 'o':
                    if ("?".equals(t.text)) {
                        return lit(params[param++]);
                    }
                    if ("(".equals(t.text)) {
                        Expr e = expr();
                        expect(")");
                        return e;
                    }
                    break;
                case 'w':
                    String w = t.text.toLowerCase();
                    if ("null".equals(w)) {
                        return lit(null);
                    }
                    if ("case".equals(w)) {
                        List<Expr> parts = new ArrayList<>();
                        while (isWord("when")) {
                            pos++;
                            parts.add(expr());
                            expect("then");
                            parts.add(expr());
                        }
                        if (isWord("else")) {
                            pos++;
                            parts.add(expr());
                        }
                        expect("end");
                        return new Expr("case", null, parts.toArray(new Expr[0]));
                    }
                    if (isOp("(")) {
                        pos++;
                        List<Expr> fargs = new ArrayList<>();
                        if (!isOp(")")) {
                            do {
                                fargs.add(expr());
                            } while (isOp(",") && pos++ >= 0);
                        }
                        expect(")");
                        return new Expr("fn", w, fargs.toArray(new Expr[0]));
                    }
                    if (!KEYWORDS.contains(w)) {
                        return path(t.text);
                    }
                    break;
                default:
                    break;
            }
            throw new IllegalArgumentException("Unexpected '" + t.text + "' in expression");
        }
    }
}
