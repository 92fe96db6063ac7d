package com.syrenor.spray.util;

import rx.Observable;
import rx.functions.Func2;

/**
 * An immutable pair, mostly built by combineLatest.
 */
public class Tuple<A, B> {
    private final A first;
    private final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    /**
     * A combiner that pairs its two arguments.
     */
    public static <A, B> Func2<A, B, Tuple<A, B>> make() {
        return new Func2<A, B, Tuple<A, B>>() {
            @Override
            public Tuple<A, B> call(A a, B b) {
                return new Tuple<>(a, b);
            }
        };
    }

    /**
     * Pairs the latest values of both observables, once each has emitted.
     */
    public static <A, B> Observable<Tuple<A, B>> latest(Observable<A> first, Observable<B> second) {
        return Observable.combineLatest(first, second, Tuple.<A, B>make());
    }
}
