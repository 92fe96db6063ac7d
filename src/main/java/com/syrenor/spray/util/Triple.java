package com.syrenor.spray.util;

/**
 * A value plus a pair, read as three values: the first, then the pair's first and second. The
 * pair's element types cannot be named through the two type parameters, so the second and third
 * take the type the caller expects.
 */
public class Triple<A, B extends Tuple<?, ?>> {
    private final A first;
    private final B rest;

    public Triple(A first, B rest) {
        this.first = first;
        this.rest = rest;
    }

    public A getFirst() {
        return first;
    }

    @SuppressWarnings("unchecked")
    public <S> S getSecond() {
        return (S) rest.getFirst();
    }

    @SuppressWarnings("unchecked")
    public <T> T getThird() {
        return (T) rest.getSecond();
    }
}
