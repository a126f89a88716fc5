/*
 * Declares one no-argument print operation for implementing types to supply.
 */
package ru.pelraro.mrgservice;

public interface Printable {
    void print();
}
