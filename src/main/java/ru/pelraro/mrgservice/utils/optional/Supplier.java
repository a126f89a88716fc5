/*
 * Single-method source that produces a value when called, taking nothing.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Supplier<T> {
    T get();
}
