package com.zendeno.core.comm.data.heap;

import com.zendeno.core.heap.ClassMap;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.RefKind;

/**
 * A reference between objects of a heap snapshot, described by its kind, the class of the object
 * holding it and, for a field reference, the index in that class's field list.
 */
public interface HeapRef {

	long getClassId();

	RefKind getRefKind();

	int getFieldIndex();

	/**
	 * The class that declares the referencing field, or null when this is not a field reference
	 * of a known class.
	 */
	ClassInfo getDefiningClassDesc(ClassMap classes);
}
