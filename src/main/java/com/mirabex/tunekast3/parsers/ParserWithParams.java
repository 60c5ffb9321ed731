/*
 * Turns source text into a T, with or without a parser-specific parameter.
 */
package com.mirabex.tunekast3.parsers;

public interface ParserWithParams<T> {
	T parse(String source);

	T parseWithParams(String source, Object parserParams);
}
