package com.valdador.pwfl.util;

import java.util.function.BinaryOperator;

/**
 * Stand-in of the host platform (not the real one): stream helpers.
 */
public final class Streams {

	/**
	 * A reducer for streams that hold at most one element: a second one fails.
	 */
	public static <T> BinaryOperator<T> noMoreThanOne() {
		return (first, second) -> {
			throw new IllegalStateException("More than one element: " + first + ", " + second);
		};
	}

	/**
	 * A combiner for sequential reductions only.
	 */
	public static <T> BinaryOperator<T> unsupported() {
		return (first, second) -> {
			throw new UnsupportedOperationException();
		};
	}

	private Streams() {
	}
}
