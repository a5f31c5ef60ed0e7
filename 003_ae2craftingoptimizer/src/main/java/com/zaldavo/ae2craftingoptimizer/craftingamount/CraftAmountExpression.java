/*
 * Evaluates a typed craft-amount expression of numbers, brackets, unary signs and + - * / ^ into
 * an exact fraction, then turns it into a positive whole craft count. evaluate runs a two-stack
 * shunting-yard loop, reading operands with the caller's DecimalFormat and reducing them through
 * apply; parse scales the fraction by amountPerUnit and rounds up. Rational keeps values reduced
 * and rejects parts beyond BigCountMath.HARD_MAXIMUM_BITS. Both entry points turn any such
 * exception into an empty Optional.
 */
package com.zaldavo.ae2craftingoptimizer.craftingamount;

import com.zaldavo.ae2craftingoptimizer.engine.BigCountMath;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayDeque;
import java.util.Optional;

public final class CraftAmountExpression {
    public static final int MAXIMUM_CHARACTERS = 16_385;

    private CraftAmountExpression() {
    }

    /**
     * The result is empty unless both the expression value and amountPerUnit are positive, and
     * with amountPerUnit 1 a fraction is rejected rather than rounded. Otherwise the ceiling is
     * taken: with 1000, "0.0015" is 3/2000, times 1000 is 3/2, quotient 1 remainder 1, so 2.
     */
    public static Optional<BigInteger> parse(String input, DecimalFormat decimalFormat, int amountPerUnit, int maximumBits) {
        if (amountPerUnit <= 0) {
            return Optional.empty();
        }
        return evaluate(input, decimalFormat).flatMap(value -> {
            try {
                if (value.numerator().signum() <= 0
                        || amountPerUnit == 1 && !value.denominator().equals(BigInteger.ONE)) {
                    return Optional.empty();
                }
                Rational actual = value.multiply(Rational.of(BigInteger.valueOf(amountPerUnit)));
                BigInteger[] division = actual.numerator().divideAndRemainder(actual.denominator());
                BigInteger ceiling = division[1].signum() == 0 ? division[0] : division[0].add(BigInteger.ONE);
                return Optional.of(BigCountMath.requireMaximumBits(ceiling, "craft amount", maximumBits));
            } catch (ArithmeticException | IllegalArgumentException invalid) {
                return Optional.empty();
            }
        });
    }

    /**
     * A leading "=" is dropped and whitespace is skipped anywhere. expectingOperand is true at the
     * start and after any binary operator, and it decides whether a sign is unary or binary.
     */
    public static Optional<Rational> evaluate(String input, DecimalFormat decimalFormat) {
        if (input == null || input.length() > MAXIMUM_CHARACTERS) {
            return Optional.empty();
        }
        String expression = input.startsWith("=") ? input.substring(1) : input;
        ArrayDeque<Rational> values = new ArrayDeque<>();
        ArrayDeque<Character> operators = new ArrayDeque<>();
        boolean expectingOperand = true;
        try {
            for (int index = 0; index < expression.length(); ) {
                char current = expression.charAt(index);
                if (Character.isWhitespace(current)) {
                    index++;
                    continue;
                }
                // In operand position '-' becomes the unary marker 'u', '+' is dropped, and '(' is
                // stacked as a barrier for the reduction loops.
                if (expectingOperand && (current == '-' || current == '+' || current == '(')) {
                    if (current == '-') {
                        operators.push('u');
                    } else if (current == '(') {
                        operators.push('(');
                    }
                    index++;
                    continue;
                }
                if (expectingOperand) {
                    // A result that is not a BigDecimal, or a parse that consumed nothing, makes
                    // the whole expression invalid.
                    ParsePosition position = new ParsePosition(index);
                    Number parsed = decimalFormat.parse(expression, position);
                    if (!(parsed instanceof BigDecimal decimal) || position.getIndex() <= index) {
                        return Optional.empty();
                    }
                    values.push(Rational.decimal(decimal));
                    index = position.getIndex();
                    expectingOperand = false;
                    continue;
                }
                // Reduces back to the nearest '(' and discards it; with none stacked the bracket
                // is unmatched.
                if (current == ')') {
                    while (!operators.isEmpty() && operators.peek() != '(') {
                        apply(values, operators.pop());
                    }
                    if (operators.isEmpty()) {
                        return Optional.empty();
                    }
                    operators.pop();
                    index++;
                    continue;
                }
                if ("+-*/^".indexOf(current) < 0) {
                    return Optional.empty();
                }
                // A lower precedence number binds tighter, and any stacked operator that binds as
                // tight or tighter is applied first, so 8-3-2 gives (8-3)-2 = 3. The unary marker
                // outranks * and + but not ^, so in -2^2 'u' stays below '^' and the result is
                // -(2^2) = -4.
                while (!operators.isEmpty() && operators.peek() != '('
                        && precedence(operators.peek()) <= precedence(current)) {
                    apply(values, operators.pop());
                }
                operators.push(current);
                expectingOperand = true;
                index++;
            }
            if (expectingOperand) {
                return Optional.empty();
            }
            // An unclosed '(' reaches apply here and throws, so the expression becomes empty.
            while (!operators.isEmpty()) {
                apply(values, operators.pop());
            }
            return values.size() == 1 ? Optional.of(values.pop()) : Optional.empty();
        } catch (ArithmeticException | IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    private static int precedence(char operator) {
        return switch (operator) {
            case 'u' -> 0;
            case '^' -> -1;
            case '*', '/' -> 1;
            case '+', '-' -> 2;
            default -> throw new IllegalArgumentException("invalid operator");
        };
    }

    /**
     * Pops the right operand first. Division multiplies by the reciprocal, whose constructor
     * throws on a zero divisor. Too few operands or a stray '(' throw IllegalArgumentException.
     */
    private static void apply(ArrayDeque<Rational> values, char operator) {
        int required = operator == 'u' ? 1 : 2;
        if (values.size() < required) {
            throw new IllegalArgumentException("missing operand");
        }
        Rational right = values.pop();
        if (operator == 'u') {
            values.push(right.negate());
            return;
        }
        Rational left = values.pop();
        values.push(switch (operator) {
            case '+' -> left.add(right);
            case '-' -> left.add(right.negate());
            case '*' -> left.multiply(right);
            case '/' -> left.multiply(new Rational(right.denominator(), right.numerator()));
            case '^' -> left.pow(right);
            default -> throw new IllegalArgumentException("unmatched bracket");
        });
    }

    /**
     * Kept in lowest terms with a positive denominator, so a denominator of one marks an integer
     * for parse and pow; (4, -6) is stored as (-2, 3). The bit bounds are checked after reduction.
     */
    public record Rational(BigInteger numerator, BigInteger denominator) {
        public Rational {
            if (denominator.signum() == 0) {
                throw new ArithmeticException("division by zero");
            }
            if (denominator.signum() < 0) {
                numerator = numerator.negate();
                denominator = denominator.negate();
            }
            BigInteger divisor = numerator.gcd(denominator);
            numerator = numerator.divide(divisor);
            denominator = denominator.divide(divisor);
            bounded(numerator);
            bounded(denominator);
        }

        public static Rational of(BigInteger value) {
            return new Rational(value, BigInteger.ONE);
        }

        /**
         * 12.5 (unscaled 125, scale 1) becomes 25/2, and 1.2E3 (unscaled 12, scale -2) becomes
         * 1200. Scales beyond ±16384 fail before TEN.pow runs.
         */
        static Rational decimal(BigDecimal value) {
            int scale = value.scale();
            if (Math.abs((long) scale) > 16384L) {
                throw new IllegalArgumentException("decimal scale exceeds count contract");
            }
            return scale < 0
                    ? of(value.unscaledValue().multiply(BigInteger.TEN.pow(-scale)))
                    : new Rational(value.unscaledValue(), BigInteger.TEN.pow(scale));
        }

        public Rational negate() {
            return new Rational(numerator.negate(), denominator);
        }

        public Rational add(Rational other) {
            return new Rational(numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                    denominator.multiply(other.denominator));
        }

        public Rational multiply(Rational other) {
            return new Rational(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
        }

        /**
         * Only whole non-negative exponents pass, so 2^-1 or 4^0.5 invalidate the expression.
         */
        Rational pow(Rational exponent) {
            if (!exponent.denominator.equals(BigInteger.ONE) || exponent.numerator.signum() < 0) {
                throw new IllegalArgumentException("non-negative integer exponent required");
            }
            return new Rational(power(numerator, exponent.numerator), power(denominator, exponent.numerator));
        }

        /**
         * 0^0 is 1 because the zero exponent is tested first, and bases of ±1 return at once for
         * any exponent. Otherwise intValueExact throws past int range. Since a base of bit length
         * b is at least 2^(b-1), (b-1) × exponent is a lower bound on the result's bits, and it is
         * checked before pow runs.
         */
        private static BigInteger power(BigInteger value, BigInteger exponent) {
            if (exponent.signum() == 0) {
                return BigInteger.ONE;
            }
            if (value.signum() == 0) {
                return BigInteger.ZERO;
            }
            if (value.abs().equals(BigInteger.ONE)) {
                return value.signum() < 0 && exponent.testBit(0) ? BigInteger.ONE.negate() : BigInteger.ONE;
            }
            int bounded = exponent.intValueExact();
            if ((long) (value.abs().bitLength() - 1) * bounded >= BigCountMath.HARD_MAXIMUM_BITS) {
                throw new IllegalArgumentException("power exceeds count contract");
            }
            BigInteger result = value.pow(bounded);
            bounded(result);
            return result;
        }

        private static void bounded(BigInteger value) {
            if (value.abs().bitLength() > BigCountMath.HARD_MAXIMUM_BITS) {
                throw new IllegalArgumentException("expression intermediate exceeds count bit budget");
            }
        }
    }
}
