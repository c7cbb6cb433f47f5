package com.zendeno.core.heap;

import java.io.IOException;

/**
 * Gives the text of a java.lang.String object of a snapshot.
 */
public interface StringResolver {

	/**
	 * Returned for an id that is not a readable String object; it is the interned literal, so
	 * callers may compare it with ==.
	 */
	String ERROR = "[ERROR]";

	String resolve(int id) throws IOException;
}
