/*
 * Unwraps ExtendedAE Plus scaled processing patterns into the processing pattern they wrap and
 * their multiplier as a BigInteger. Any other pattern comes back unchanged with scale one. Before
 * reading anything, read checks by reflection that the adapter still declares the expected final
 * methods and return types. It also checks that the wrapped pattern keeps AEProcessingPattern's
 * own input and output methods. Any mismatch throws instead of returning a result.
 */
package com.jalbeno.addon.nativeengine;

import appeng.api.crafting.IPatternDetails;
import appeng.crafting.pattern.AEProcessingPattern;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.List;

/** Reads the original pattern and multiplier of ExtendedAE Plus scaled processing patterns reflectively. */
final class NativePatternCoefficients {
    /**
     * pattern is the wrapped original for a scaled pattern and the candidate itself otherwise;
     * scale is always positive.
     */
    record Coefficients(IPatternDetails pattern, BigInteger scale) {
    }

    private NativePatternCoefficients() {
    }

    static Coefficients read(IPatternDetails candidate) {
        String adapter = "com.extendedae_plus.api.crafting.ScaledProcessingPattern";
        Class<? extends IPatternDetails> scaledClass = candidate.getClass();
        // Both the base adapter and its Adv subclass are handled, but the subclass must inherit
        // the checked methods from the base.
        if (!scaledClass.getName().equals(adapter)
                && !scaledClass.getName().equals(adapter + "Adv")) {
            return new Coefficients(candidate, BigInteger.ONE);
        }
        try {
            for (String method : List.of("getDefinition", "getInputs", "getOutputs")) {
                Method check = scaledClass.getMethod(method);
                // Each method must be declared final by the base adapter, so the Adv subclass
                // can't override it.
                if (!check.getDeclaringClass().getName().equals(adapter)
                        || !Modifier.isFinal(check.getModifiers())) {
                    throw new UnsupportedOperationException("Changed scaled pattern contract: " + method);
                }
            }
            Method getOriginal = scaledClass.getMethod("getOriginal");
            Method getMultiplier = scaledClass.getMethod("getMultiplier");
            if (!getOriginal.getDeclaringClass().getName().equals(adapter)
                    || !getMultiplier.getDeclaringClass().getName().equals(adapter)
                    || getOriginal.getReturnType() != AEProcessingPattern.class
                    || getMultiplier.getReturnType() != long.class) {
                throw new UnsupportedOperationException("Changed scaled pattern coefficient contract");
            }
            // The getters run only after every contract check has passed.
            AEProcessingPattern original = (AEProcessingPattern) getOriginal.invoke(candidate);
            long scale = (Long) getMultiplier.invoke(candidate);
            // A null original or a multiplier of zero or less is refused with
            // IllegalArgumentException.
            if (original == null || scale <= 0) throw new IllegalArgumentException("Invalid scaled pattern coefficients");
            // Reject decoration or replaced semantics before the original can execute anywhere.
            for (String method : List.of("getInputs", "getOutputs")) {
                if (original.getClass().getMethod(method).getDeclaringClass() != AEProcessingPattern.class) {
                    throw new UnsupportedOperationException("Changed underlying processing pattern semantics");
                }
            }
            return new Coefficients(original, BigInteger.valueOf(scale));
        } catch (InvocationTargetException failed) {
            // An Error thrown by a getter passes through unchanged; any other cause is wrapped in
            // IllegalStateException.
            if (failed.getCause() instanceof Error error) throw error;
            throw new IllegalStateException("Scaled pattern coefficient read failed", failed.getCause());
        } catch (ReflectiveOperationException missing) {
            // A missing method or class is reported as an unsupported adapter version.
            throw new UnsupportedOperationException("Unsupported scaled pattern version", missing);
        }
    }
}
