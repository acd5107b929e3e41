/*
 * Static helpers that read the first or last element of an Iterable through Guava, reporting
 * absence as an empty Optional or an exception.
 */
package com.valdador.autoupdate.plusworkflow.util;

import com.google.common.collect.Iterables;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public final class Collections {

    public static <T, R> Optional<R> first(final Iterable<T> iterable, final Function<T, R> mapFn) {
        // An empty iterable and a null first element both yield an empty Optional, as does a mapFn
        // result of null.
        return Optional.ofNullable(Iterables.getFirst(iterable, null))
                       .map(mapFn);
    }

    public static <T> T last(final Iterable<T> iterable) {
        // Throws NullPointerException both for an empty iterable and for a null last element.
        return Objects.requireNonNull(Iterables.getLast(iterable, null));
    }

    private Collections() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
