/*
 * Parses text once by recursive descent into a tree of closures that can be evaluated many times.
 * Quoted parts are removed first. An optional leading "name =" makes the expression a variable
 * definition, and in implicit mode "lhs = rhs" becomes lhs - rhs, which is zero on the curve. Each
 * name is resolved while parsing: to a function call, to a position in the given variable list, to
 * a constant, or else to a lookup in the Evaluator's shared table at evaluation time. Errors are
 * RuntimeExceptions whose messages are meant for the user.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleUnaryOperator;

/**
 * A parsed expression: a tree of nodes built once, evaluated many times.
 */
public class MathExpression {
    private interface Node {
        double eval(double[] v);
    }

    private static final Map<String, DoubleUnaryOperator> FUNCTIONS = Map.ofEntries(
            Map.entry("sin", Math::sin), Map.entry("cos", Math::cos), Map.entry("tan", Math::tan),
            Map.entry("asin", Math::asin), Map.entry("acos", Math::acos), Map.entry("atan", Math::atan),
            Map.entry("sqrt", Math::sqrt), Map.entry("abs", Math::abs), Map.entry("ln", Math::log),
            Map.entry("log", Math::log10), Map.entry("exp", Math::exp));
    private static final Map<String, Double> CONSTANTS = Map.of("pi", Math.PI, "e", Math.E);

    private final List<String> validVariables;
    /**
     * Names from the given list that the expression uses, kept in first-use order.
     */
    private final Set<String> usedValidVariables = new LinkedHashSet<>();
    /**
     * Names resolved through the shared table, which getUndefinedVariables later checks.
     */
    private final Set<String> otherNames = new LinkedHashSet<>();
    private final String text;
    /**
     * The parse cursor; peek moves it past whitespace as a side effect.
     */
    private int pos;
    private Node root;
    private String name;
    private String resultText;

    public MathExpression(String text, Collection<String> validVariables) {
        this(text, validVariables, false, false);
    }

    public MathExpression(String text, Collection<String> validVariables, boolean implicit, boolean allowEqual) {
        // The list is copied, and its order fixes the order of the values passed to evaluate.
        this.validVariables = new ArrayList<>(validVariables);
        this.text = removeQuotes(text);
        if (this.text.isBlank()) {
            // Blank text leaves root null, so isEmpty is true and evaluate returns NaN.
            return;
        }
        int eq = this.text.indexOf('=');
        if (!implicit && allowEqual && eq >= 0) {
            String lhs = this.text.substring(0, eq).trim();
            // The left side must be letters only and not a function or constant name: in "x = 2"
            // the name is x and parsing starts after '='. "sin = 1" is parsed from the start and
            // fails with "Missing ( after sin".
            if (!lhs.isEmpty() && lhs.chars().allMatch(Character::isLetter)
                    && !FUNCTIONS.containsKey(lhs) && !CONSTANTS.containsKey(lhs)) {
                name = lhs;
                pos = eq + 1;
            }
        }
        root = parseExpression();
        // Only one '=' is taken; "x^2 + y^2 = 1" evaluates to x^2 + y^2 - 1, and a second '=' is
        // reported as unexpected.
        if (implicit && peek() == '=') {
            pos++;
            Node lhs = root;
            Node rhs = parseExpression();
            root = v -> lhs.eval(v) - rhs.eval(v);
        }
        // Text left over after a full parse is an error: "2x" stops after 2, since there is no
        // implicit multiplication, and throws "Unexpected 'x'".
        if (peek() != 0) {
            throw unexpected();
        }
    }

    /** Values in the order of the valid variables. */
    public double evaluate(double... values) {
        // Each value goes to the variable at the same index in the list; a missing value reads as
        // NaN.
        return root == null ? Double.NaN : root.eval(values);
    }

    public Set<String> getUsedValidVariables() {
        return usedValidVariables;
    }

    public Set<String> getUndefinedVariables() {
        Set<String> result = new LinkedHashSet<>();
        Map<String, Double> table = Evaluator.getInstance().getVarTable();
        for (String s : otherNames) {
            // Checked against the table at call time, and the expression's own name is left out,
            // so "a = a + 1" doesn't report a.
            if (!table.containsKey(s) && !s.equals(name)) {
                result.add(s);
            }
        }
        return result;
    }

    public boolean isVariable() {
        return name != null;
    }

    public String getName() {
        return name;
    }

    boolean isEmpty() {
        return root == null;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public String getResultText() {
        return resultText;
    }

    public static boolean isComment(String text) {
        // True for non-blank text made only of quoted parts, such as a quoted note; blank text
        // gives false.
        return !text.isBlank() && removeQuotes(text).isBlank();
    }

    public static String removeQuotes(String text) {
        // Each quoted run is removed, and an unclosed quote removes everything up to the end of
        // the text.
        return text.replaceAll("\"[^\"]*(\"|$)", "");
    }

    // expression := term (('+' | '-') term)*
    private Node parseExpression() {
        Node left = parseTerm();
        for (char c = peek(); c == '+' || c == '-'; c = peek()) {
            pos++;
            Node a = left;
            Node b = parseTerm();
            // The loop builds left-associative trees: "8 - 3 - 2" is (8 - 3) - 2 = 3.
            left = c == '+' ? v -> a.eval(v) + b.eval(v) : v -> a.eval(v) - b.eval(v);
        }
        return left;
    }

    // term := unary (('*' | '/') unary)*
    private Node parseTerm() {
        Node left = parseUnary();
        for (char c = peek(); c == '*' || c == '/'; c = peek()) {
            pos++;
            Node a = left;
            Node b = parseUnary();
            left = c == '*' ? v -> a.eval(v) * b.eval(v) : v -> a.eval(v) / b.eval(v);
        }
        return left;
    }

    // unary := ('-' | '+') unary | power
    private Node parseUnary() {
        char c = peek();
        if (c == '-' || c == '+') {
            pos++;
            Node a = parseUnary();
            // Unary plus returns its operand unchanged; the recursion allows forms such as "--2".
            return c == '-' ? v -> -a.eval(v) : a;
        }
        return parsePower();
    }

    // power := primary ('^' unary)?   right-associative, binds tighter than unary minus
    private Node parsePower() {
        Node base = parsePrimary();
        if (peek() == '^') {
            pos++;
            // The exponent is parsed as a unary, so "2^-1" is 0.5 and "2^3^2" is 2^9 = 512; since
            // unary minus is parsed above this, "-2^2" is -4.
            Node exponent = parseUnary();
            return v -> Math.pow(base.eval(v), exponent.eval(v));
        }
        return base;
    }

    private Node parsePrimary() {
        char c = peek();
        if (c == 0) {
            throw new RuntimeException("Unexpected end of expression");
        }
        if (c == '(') {
            pos++;
            Node inner = parseExpression();
            expect(')');
            return inner;
        }
        int start = pos;
        if (Character.isDigit(c) || c == '.') {
            // Only digits and dots are scanned, so "1e5" reads 1 and then fails on 'e', and
            // "1.2.3" fails as an invalid number.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            double value;
            try {
                value = Double.parseDouble(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new RuntimeException("Invalid number: " + text.substring(start, pos));
            }
            return v -> value;
        }
        if (Character.isLetter(c)) {
            // Identifiers are letters only, so "x1" reads x and then fails on '1'.
            while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
                pos++;
            }
            return identifier(text.substring(start, pos));
        }
        throw unexpected();
    }

    private Node identifier(String id) {
        // A name followed by '(' must be a known one-argument function.
        if (peek() == '(') {
            DoubleUnaryOperator f = FUNCTIONS.get(id);
            if (f == null) {
                throw new RuntimeException("Unknown function: " + id);
            }
            pos++;
            Node arg = parseExpression();
            expect(')');
            return v -> f.applyAsDouble(arg.eval(v));
        }
        if (FUNCTIONS.containsKey(id)) {
            throw new RuntimeException("Missing ( after " + id);
        }
        // A listed variable comes before the constants, so a listed name "e" hides Euler's number.
        int index = validVariables.indexOf(id);
        if (index >= 0) {
            usedValidVariables.add(id);
            return v -> index < v.length ? v[index] : Double.NaN;
        }
        Double constant = CONSTANTS.get(id);
        if (constant != null) {
            double value = constant;
            return v -> value;
        }
        otherNames.add(id);
        Map<String, Double> table = Evaluator.getInstance().getVarTable();
        // The table is read on each evaluation, so a later definition takes effect without parsing
        // again.
        return v -> {
            Double value = table.get(id);
            if (value == null) {
                throw new RuntimeException("Undefined variable: " + id);
            }
            return value;
        };
    }

    private void expect(char c) {
        if (peek() != c) {
            // At the end of the text the message names the missing character, for example "Missing
            // )".
            if (peek() == 0) {
                throw new RuntimeException("Missing " + c);
            }
            throw unexpected();
        }
        pos++;
    }

    private RuntimeException unexpected() {
        // Called only after peek returned a character other than 0, so pos is inside the text.
        return new RuntimeException("Unexpected '" + text.charAt(pos) + "'");
    }

    /** Skips spaces and returns the next character, or 0 at the end. */
    private char peek() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }
}
