package ru.pelraro.mrgservice.utils;

/**
 * Two values kept together, such as a header's name and value.
 */
public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
