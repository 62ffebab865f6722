/*
 * Evaluates a TPS formula by recursive descent and computes the value while it parses, so no tree
 * is built. evaluate creates a one-shot evaluator and calls conditional. Each level handles one
 * precedence tier and calls the next tighter one, down through comparison, sum, product, unary and
 * primary. All levels share the cursor pos, which peek moves past spaces and accept/expect move
 * past a literal token. Parse failures become IllegalArgumentException carrying the cursor
 * position, and evaluate finally requires that nothing but spaces is left.
 */
package com.example.createtickcontroller.config;

import java.util.Map;

/**
 * 公式求值器 - 计算配置中的 TPS 公式
 * <p>
 * 支持：数字、传入的变量（tps、targetTps、mspt）、+ - * /、一元负号、括号、
 * 比较（&lt; &gt; &lt;= &gt;=，结果为 1 或 0）、条件 cond ? a : b（优先级最低）、max(a, b) 和 min(a, b)。
 * 空格会被忽略。未知变量或函数、语法错误会抛出 IllegalArgumentException。
 */
public final class FormulaEvaluator {

    private final String formula;
    private final Map<String, Double> variables;
    /**
     * Cursor into formula that every parsing level reads and advances; a fresh evaluator per
     * evaluate call means it always starts at 0.
     */
    private int pos = 0;

    private FormulaEvaluator(String formula, Map<String, Double> variables) {
        this.formula = formula;
        this.variables = variables;
    }

    /**
     * 计算公式的值
     *
     * @param formula   公式文本
     * @param variables 变量名到值的映射
     * @return 计算结果
     * @throws IllegalArgumentException 公式无法解析或引用了未知名称
     */
    public static double evaluate(String formula, Map<String, Double> variables) {
        FormulaEvaluator evaluator = new FormulaEvaluator(formula, variables);
        double result = evaluator.conditional();
        // Rejects trailing input that no rule consumed, e.g. "tps tps" parses the first tps and
        // then fails here on the second.
        if (evaluator.peek() != 0) {
            throw evaluator.error("Unexpected '" + evaluator.peek() + "'");
        }
        return result;
    }

    // conditional := comparison ('?' conditional ':' conditional)?
    private double conditional() {
        double condition = comparison();
        // Without a '?' the comparison value passes through unchanged, so plain arithmetic never
        // needs a condition.
        if (!accept("?")) {
            return condition;
        }
        // Both branches recurse into conditional, so nesting groups to the right: "a ? 1 : b ? 2 :
        // 3" parses as "a ? 1 : (b ? 2 : 3)". Both branches are always evaluated, so an unknown
        // name in the unused branch still throws.
        double whenTrue = conditional();
        expect(":");
        double whenFalse = conditional();
        // Any non-zero value counts as true, matching the 1/0 results that comparison produces.
        return condition != 0 ? whenTrue : whenFalse;
    }

    // comparison := sum (('<=' | '>=' | '<' | '>') sum)?
    private double comparison() {
        double left = sum();
        // Two-character operators must be tried before '<' and '>', or "<=" would match '<' and
        // leave a stray '='. Only one comparison is allowed, so "1 < 2 < 3" fails in evaluate's
        // trailing check.
        if (accept("<=")) return left <= sum() ? 1 : 0;
        if (accept(">=")) return left >= sum() ? 1 : 0;
        if (accept("<")) return left < sum() ? 1 : 0;
        if (accept(">")) return left > sum() ? 1 : 0;
        return left;
    }

    // sum := product (('+' | '-') product)*
    private double sum() {
        double value = product();
        // The loop makes subtraction left-associative: "8 - 4 - 3" is (8 - 4) - 3 = 1.
        while (true) {
            if (accept("+")) value += product();
            else if (accept("-")) value -= product();
            else return value;
        }
    }

    // product := unary (('*' | '/') unary)*
    private double product() {
        double value = unary();
        while (true) {
            if (accept("*")) value *= unary();
            else if (accept("/")) value /= unary();
            else return value;
        }
    }

    // unary := '-' unary | primary
    private double unary() {
        // Recursion allows stacked signs, e.g. "- -5" is 5.
        return accept("-") ? -unary() : primary();
    }

    // primary := number | '(' conditional ')' | name | name '(' conditional ',' conditional ')'
    private double primary() {
        char c = peek();
        if (accept("(")) {
            double value = conditional();
            expect(")");
            return value;
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            // Digits and dots are collected greedily, and Double.parseDouble judges the result, so
            // "1.2.3" or a lone "." ends as "Bad number".
            while (pos < formula.length() && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return Double.parseDouble(formula.substring(start, pos));
            } catch (NumberFormatException e) {
                throw error("Bad number '" + formula.substring(start, pos) + "'");
            }
        }
        if (Character.isLetter(c)) {
            int start = pos;
            // Names start with a letter and may continue with letters or digits, e.g. "targetTps".
            while (pos < formula.length() && Character.isLetterOrDigit(formula.charAt(pos))) {
                pos++;
            }
            String name = formula.substring(start, pos);
            // accept skips spaces first, so "max (1, 2)" is also taken as a call. Both arguments
            // are parsed before the name is checked, so a syntax error inside the arguments is
            // reported ahead of "Unknown function".
            if (accept("(")) {
                double first = conditional();
                expect(",");
                double second = conditional();
                expect(")");
                switch (name) {
                    case "max": return Math.max(first, second);
                    case "min": return Math.min(first, second);
                    default: throw error("Unknown function: " + name);
                }
            }
            Double value = variables.get(name);
            if (value == null) {
                throw error("Unknown variable: " + name);
            }
            return value;
        }
        // A character of 0 means peek hit the end of the formula, which is how an empty formula
        // gets "Unexpected end of formula".
        throw error(c == 0 ? "Unexpected end of formula" : "Unexpected '" + c + "'");
    }

    /** 跳过空格后的下一个字符，到结尾时为 0 */
    private char peek() {
        // Only the space character is skipped; a tab is left in place and fails in primary as an
        // unexpected character.
        while (pos < formula.length() && formula.charAt(pos) == ' ') {
            pos++;
        }
        return pos < formula.length() ? formula.charAt(pos) : 0;
    }

    private boolean accept(String token) {
        peek();
        if (formula.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error(peek() == 0 ? "Expected '" + token + "' but the formula ended" : "Expected '" + token + "'");
        }
    }

    private IllegalArgumentException error(String message) {
        // pos is where parsing stopped, after any skipped spaces, so the message points at the
        // offending character.
        return new IllegalArgumentException(message + " at position " + pos + " in formula: " + formula);
    }
}
