package com.zendeno.core.heap.index;

import java.io.IOException;

/**
 * Receives the outgoing references of one object: visitEntry first, and if it returns true each
 * non-null reference until visitReference returns false.
 */
public interface IndexVisitor {

	default boolean visitEntry(IndexEntry entry) throws IOException {
		return true;
	}

	/**
	 * index is the position in the class's field list for an instance, in the static field list
	 * for a class object, and the element index for an array. synthetic is true for a reference
	 * that stands in no field or element; this model has none.
	 */
	boolean visitReference(int referencedId, int index, boolean synthetic) throws IOException;
}
