/*
 * Holds a model's related rows as an ArrayList tagged with the HasMany marker, and offers a
 * com.annimon.stream collector that gathers a stream of models into such a list.
 */
package com.syrenor.spray.sqlite;

import com.annimon.stream.Collector;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Supplier;
import com.syrenor.spray.sqlite.models.Model;

import java.util.ArrayList;

public class HasManyList<T extends Model<T>> extends ArrayList<T> implements
        HasMany<T> {

    /**
     * Each call builds a new collector whose supplier makes an empty list and whose accumulator
     * appends each model in stream order.
     */
    public static <E extends Model<E>> Collector<E, HasManyList<E>, HasManyList<E>> collector() {
        return new Collector<E, HasManyList<E>, HasManyList<E>>() {

            @Override
            public Supplier<HasManyList<E>> supplier() {
                return () -> {
                    return new HasManyList<E>();
                };
            }

            @Override
            public BiConsumer<HasManyList<E>, E> accumulator() {
                return (list, model) -> {
                    list.add(model);
                };
            }

            @Override
            public Function<HasManyList<E>, HasManyList<E>> finisher() {
                return null;
            }

        };
    }
}
