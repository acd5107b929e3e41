/*
 * Negates a predicate as a static call, for use in stream filters; the constructor throws so that
 * no instance is ever made.
 */
package com.valdador.autoupdate.plusworkflow.util;

import java.util.function.Predicate;

public final class Predicates {

	public static <T> Predicate<T> not(Predicate<T> predicate) {
		return predicate.negate();
	}

	private Predicates() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
