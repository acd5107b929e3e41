package com.valdador.autoupdate.plusworkflow.util;

/**
 * Represents a <i>consumer</i>, which takes one input argument and passes it to its consumers.
 *
 * @param <T> the type of the consumed element
 */
public interface Consumer<T> {

	/**
	 * Delivers the given element to subscribers
	 *
	 * @param t element to consume
	 */
	void accept(T t);
}
