/*
 * Parses by recursive descent over one shared cursor. sum handles + and -, product handles * and
 * /, unary handles a leading minus, and atom reads numbers, variables and parentheses. As a result
 * * and / bind tighter than + and -, and equal operators group from the left. maxVarIndex tells a
 * caller how many bytes an equation needs: "(A*256+B)/4" gives 1, so it needs A and B.
 */
package com.drarolix.core.obd

/**
 * Tiny infix evaluator for signal equations (Torque style, e.g. "(A*256+B)/4", "A-40"): numbers,
 * + - * /, parentheses, unary minus and the single-letter byte variables A, B, C, ….
 */
object ObdExpr {

    /** Highest variable index the expression reads (A = 0, B = 1, …); 0 when it reads none. */
    fun maxVarIndex(expr: String): Int =
        expr.filter { it in 'A'..'Z' }.maxOfOrNull { it - 'A' } ?: 0

    /** Value of [expr] with variables from [v]; null on a syntax error, a missing variable or a non-finite result. */
    fun eval(expr: String, v: (Char) -> Double?): Double? {
        // Removing spaces first lets "A - 40" parse the same as "A-40".
        val p = Parser(expr.replace(" ", ""), v)
        // Any thrown error turns into null. This covers a failed check, a missing byte, and a bad
        // number such as "1.2.3".
        val r = runCatching { p.sum() }.getOrNull() ?: return null
        // Leftover text means the parse stopped early, so "A)" gives null. Division by zero gives
        // an infinite or NaN result, which is also rejected.
        return if (p.pos == p.s.length && r.isFinite()) r else null
    }

    /**
     * A new Parser is made for each eval; pos is the cursor that every rule advances.
     */
    private class Parser(val s: String, val v: (Char) -> Double?) {
        var pos = 0

        fun sum(): Double {
            var x = product()
            while (pos < s.length && (s[pos] == '+' || s[pos] == '-')) {
                // Left to right: "10-2-3" is (10-2)-3 = 5.
                x = if (s[pos++] == '+') x + product() else x - product()
            }
            return x
        }

        fun product(): Double {
            var x = unary()
            while (pos < s.length && (s[pos] == '*' || s[pos] == '/')) {
                x = if (s[pos++] == '*') x * unary() else x / unary()
            }
            return x
        }

        /**
         * The minus recurses, so "--3" is 3, and it binds tighter than *, so "-A*2" is (-A)*2.
         */
        fun unary(): Double = if (pos < s.length && s[pos] == '-') { pos++; -unary() } else atom()

        fun atom(): Double {
            val c = s.getOrNull(pos) ?: error("end of expression")
            return when {
                // A missing ')' fails the check, which makes eval return null.
                c == '(' -> { pos++; val x = sum(); check(s.getOrNull(pos++) == ')'); x }
                // Variables are single letters, so "AB" reads A and then stops at B as leftover
                // text.
                c in 'A'..'Z' -> { pos++; v(c) ?: error("no byte $c") }
                c.isDigit() || c == '.' -> {
                    val start = pos
                    while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
                    s.substring(start, pos).toDouble()
                }
                else -> error("unexpected $c")
            }
        }
    }
}
