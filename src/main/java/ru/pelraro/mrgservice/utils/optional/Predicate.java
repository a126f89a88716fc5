/*
 * Single-method test that returns true or false for a value.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Predicate<T> {
    boolean test(T value);
}
