package com.zendeno.core.model;

import com.zendeno.core.comm.data.heap.HeapRef;
import com.zendeno.core.heap.ClassMap;
import com.zendeno.core.heap.spec.RefSpec;

import java.util.Objects;

/**
 * A reference together with the object it belongs to: for a field reference, the object holding
 * the field; for collection content, the collection. Equal when reference and object are equal.
 */
public class ResolvedRef implements HeapRef {

	private final RefSpec reference;
	private final ObjectInfo object;

	public ResolvedRef(RefKind kind, long classId, long objectId, int fieldIndex, ObjectInfo object) {
		this.reference = new RefSpec(kind, classId, objectId, fieldIndex);
		this.object = object;
	}

	public ObjectInfo getObject() {
		return object;
	}

	public HeapRef getReference() {
		return reference;
	}

	@Override
	public long getClassId() {
		return reference.getClassId();
	}

	@Override
	public RefKind getRefKind() {
		return reference.getRefKind();
	}

	@Override
	public ClassInfo getDefiningClassDesc(ClassMap classes) {
		return reference.getDefiningClassDesc(classes);
	}

	@Override
	public int getFieldIndex() {
		return reference.getFieldIndex();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ResolvedRef && ((ResolvedRef)o).reference.equals(reference) && Objects.equals(((ResolvedRef)o).object, object);
	}

	@Override
	public int hashCode() {
		return reference.hashCode() * 31 + Objects.hashCode(object);
	}
}
