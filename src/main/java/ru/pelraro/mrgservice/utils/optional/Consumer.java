/*
 * Single-method callback that takes a value and returns nothing.
 */
package ru.pelraro.mrgservice.utils.optional;

public interface Consumer<T> {
    void accept(T value);
}
