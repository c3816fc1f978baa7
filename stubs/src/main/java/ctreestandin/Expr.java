/*
 * The stand-in for the c-tree native library: the one evaluator of conditional expressions, used by
 * table filters, conditional indexes and virtual tables.
 */
package ctreestandin;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A compiled conditional expression: field names, numbers, quoted strings, ==, !=, <, <=, >, >=,
 * &&, ||, ! and parentheses. Two numbers compare as numbers, anything else as text; a comparison
 * with a null field is false (!= is true).
 */
final class Expr {

    private interface Node {
        Object eval(Function<String, Object> fields);
    }

    private final String text;
    private final Predicate<String> known;
    private int pos;
    private final Node root;

    private Expr(String text, Predicate<String> known) {
        this.text = text;
        this.known = known;
        root = or();
        skip();
        if (pos < text.length())
            throw new IllegalArgumentException("unexpected '" + text.charAt(pos) + "' at " + pos);
    }

    /** Compiles an expression; throws IllegalArgumentException when it doesn't parse or names an unknown field. */
    static Expr compile(String text, Predicate<String> knownField) {
        if (text == null || text.isBlank())
            throw new IllegalArgumentException("empty expression");
        return new Expr(text, knownField);
    }

    /** Whether a record, given as a lookup of its field values by name, meets the expression. */
    boolean test(Function<String, Object> fields) {
        return truth(root.eval(fields));
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        return value != null && !value.toString().isEmpty();
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private boolean eat(String token) {
        skip();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private Node or() {
        Node left = and();
        while (eat("||")) {
            Node l = left, r = and();
            left = f -> truth(l.eval(f)) || truth(r.eval(f));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (eat("&&")) {
            Node l = left, r = not();
            left = f -> truth(l.eval(f)) && truth(r.eval(f));
        }
        return left;
    }

    private Node not() {
        skip();
        if (text.startsWith("!", pos) && !text.startsWith("!=", pos)) {
            pos++;
            Node operand = not();
            return f -> !truth(operand.eval(f));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = primary();
        for (String op : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
            if (eat(op)) {
                Node l = left, r = primary();
                return f -> compare(op, l.eval(f), r.eval(f));
            }
        }
        return left;
    }

    private static boolean compare(String op, Object a, Object b) {
        if (a == null || b == null)
            return op.equals("!=");
        int c = a instanceof Number && b instanceof Number
                ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                : text(a).compareTo(text(b));
        switch (op) {
        case "==": return c == 0;
        case "!=": return c != 0;
        case "<": return c < 0;
        case "<=": return c <= 0;
        case ">": return c > 0;
        default: return c >= 0;
        }
    }

    /** A value as text; a number without trailing zeros, so that 10 reads "10", not "10.0". */
    private static String text(Object value) {
        if (value instanceof Number)
            try {
                return new java.math.BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                // NaN or infinity: as Java writes it
            }
        return value.toString();
    }

    /**
     * Operands are only numbers, quoted strings, field names and parenthesized expressions; this
     * stub parses no arithmetic operators or function calls, which c-tree conditional expressions
     * accept, so an expression that uses them fails here with IllegalArgumentException.
     */
    private Node primary() {
        skip();
        if (pos >= text.length())
            throw new IllegalArgumentException("expression ends early");
        char c = text.charAt(pos);
        if (eat("(")) {
            Node inner = or();
            if (!eat(")"))
                throw new IllegalArgumentException("missing ) at " + pos);
            return inner;
        }
        int start = pos;
        if (c == '"' || c == '\'') {
            int end = text.indexOf(c, pos + 1);
            if (end < 0)
                throw new IllegalArgumentException("unclosed string at " + pos);
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return f -> value;
        }
        if (Character.isDigit(c) || c == '-' || c == '.') {
            pos++;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            double value = Double.parseDouble(text.substring(start, pos));
            return f -> value;
        }
        if (Character.isLetter(c) || c == '_') {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
                pos++;
            String name = text.substring(start, pos);
            if (!known.test(name))
                throw new IllegalArgumentException("unknown field " + name);
            return f -> f.apply(name);
        }
        throw new IllegalArgumentException("unexpected '" + c + "' at " + pos);
    }
}
