package com.valdador.autoupdate.tomcat;

/**
 * Takes one value.
 *
 * @param <T> the type of the value
 */
public interface Consumer<T> {

	/**
	 * Declares no checked exception, so accept cannot throw one.
	 */
	void accept(T t);
}
