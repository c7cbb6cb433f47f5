package com.zendeno.core.heap.spec;

import com.zendeno.core.comm.data.heap.HeapRef;
import com.zendeno.core.heap.ClassMap;
import com.zendeno.core.model.ClassField;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.RefKind;

/**
 * A reference described by value: kind, the class id and object id of the holder, and the field
 * index in the holder class's field list. Ids of 0 stand for "any".
 */
public class RefSpec implements HeapRef {

	private final RefKind kind;
	private final long classId;
	private final long objectId;
	private final int fieldIndex;

	public RefSpec(RefKind kind, long classId, long objectId, int fieldIndex) {
		this.kind = kind;
		this.classId = classId;
		this.objectId = objectId;
		this.fieldIndex = fieldIndex;
	}

	@Override
	public long getClassId() {
		return classId;
	}

	@Override
	public RefKind getRefKind() {
		return kind;
	}

	@Override
	public int getFieldIndex() {
		return fieldIndex;
	}

	@Override
	public ClassInfo getDefiningClassDesc(ClassMap classes) {
		ClassInfo classInfo = kind == RefKind.INSTANCE_FIELD ? classes.get(classId) : null;
		if (classInfo == null || fieldIndex < 0 || fieldIndex >= classInfo.getFields().size()) {
			return null;
		}
		ClassField field = classInfo.getFields().get(fieldIndex);
		return field.getOwner();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RefSpec)) {
			return false;
		}
		RefSpec r = (RefSpec)o;
		return r.kind == kind && r.classId == classId && r.objectId == objectId && r.fieldIndex == fieldIndex;
	}

	@Override
	public int hashCode() {
		return ((kind.hashCode() * 31 + Long.hashCode(classId)) * 31 + Long.hashCode(objectId)) * 31 + fieldIndex;
	}
}
