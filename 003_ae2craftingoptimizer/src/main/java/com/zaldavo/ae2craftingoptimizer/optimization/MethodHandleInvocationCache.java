/*
 * Invokes reflected methods, and when the config flag is on it uses a cached MethodHandle adapted
 * to take a target plus an Object[] of arguments instead of Method.invoke. Handles are cached per
 * Method. An empty Optional records a method that could not be converted, so later calls for it
 * fall back to Method.invoke without retrying. Any throwable from a handle call, including
 * exceptions thrown by the invoked method itself, is rethrown wrapped in
 * InvocationTargetException. clear() empties the cache.
 */
package com.zaldavo.ae2craftingoptimizer.optimization;

import com.zaldavo.ae2craftingoptimizer.config.ACOConfig;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import static java.lang.invoke.MethodType.methodType;

public final class MethodHandleInvocationCache {
    private static final Object[] EMPTY_ARGUMENTS = new Object[0];
    /**
     * Concurrent map because invoke may run on several threads; failures are cached as empty
     * Optionals.
     */
    private static final Map<Method, Optional<CachedHandle>> HANDLES = new ConcurrentHashMap<>();

    private MethodHandleInvocationCache() {
    }

    public static Object invoke(Method method, Object target, Object[] arguments)
            throws IllegalAccessException, InvocationTargetException {
        if (!ACOConfig.useAe2OverclockMethodHandles()) return method.invoke(target, arguments);
        Optional<CachedHandle> cached = HANDLES.computeIfAbsent(method, MethodHandleInvocationCache::unreflect);
        if (cached.isEmpty()) return method.invoke(target, arguments);

        CachedHandle handle = cached.get();
        try {
            // Zero-parameter methods skip the spreader; invokeExact needs the call-site types to
            // match exactly the adapted types built in unreflect.
            if (handle.parameterCount == 0 && (arguments == null || arguments.length == 0)) {
                return handle.isStatic ? handle.handle.invokeExact() : handle.handle.invokeExact(target);
            }
            // A null argument array is treated as empty, as Method.invoke treats it.
            Object[] args = arguments == null ? EMPTY_ARGUMENTS : arguments;
            return handle.isStatic
                    ? handle.handle.invokeExact(args)
                    : handle.handle.invokeExact(target, args);
        } catch (Throwable error) {
            throw new InvocationTargetException(error);
        }
    }

    public static void clear() {
        HANDLES.clear();
    }

    private static Optional<CachedHandle> unreflect(Method method) {
        try {
            // The result is ignored; if access is still denied, unreflect throws
            // IllegalAccessException and the method is cached as unusable.
            method.trySetAccessible();

            boolean isStatic = Modifier.isStatic(method.getModifiers());
            int parameterCount = method.getParameterCount();
            // With fixed arity, a varargs parameter takes its array as one final argument,
            // matching how Method.invoke passes it.
            MethodHandle handle = MethodHandles.lookup().unreflect(method).asFixedArity();
            MethodHandle adapted;
            if (parameterCount == 0) {
                adapted = isStatic
                        ? handle.asType(methodType(Object.class))
                        : handle.asType(methodType(Object.class, Object.class));
            } else {
                // The spreader unpacks the Object[] into parameterCount positional arguments;
                // asType then erases the signature to Object so one exact call shape serves every
                // method.
                adapted = isStatic
                        ? handle.asSpreader(Object[].class, parameterCount)
                        .asType(methodType(Object.class, Object[].class))
                        : handle.asSpreader(Object[].class, parameterCount)
                        .asType(methodType(Object.class, Object.class, Object[].class));
            }
            return Optional.of(new CachedHandle(adapted, isStatic, parameterCount));
        } catch (IllegalAccessException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private record CachedHandle(MethodHandle handle, boolean isStatic, int parameterCount) {
    }
}
