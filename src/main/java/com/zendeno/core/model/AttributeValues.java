package com.zendeno.core.model;

import com.zendeno.core.heap.ObjectIds;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a class's static fields as read from a heap dump: primitives boxed, references as
 * the dump's raw object ids. getValues turns the references into snapshot ids (null for a null or
 * unknown reference) through the snapshot's id map.
 */
public class AttributeValues {

	private final List<ClassField> fields;
	private final List<Object> rawValues;

	public AttributeValues(List<ClassField> fields, List<Object> rawValues) {
		this.fields = fields;
		this.rawValues = rawValues;
	}

	public List<Object> getValues(ObjectIds ids) {
		List<Object> values = new ArrayList<>(rawValues.size());
		for (int i = 0; i < rawValues.size(); i++) {
			Object v = rawValues.get(i);
			if (fields.get(i).isReference()) {
				int id = ids.get((Long)v);
				values.add(id < 0 ? null : id);
			} else {
				values.add(v);
			}
		}
		return values;
	}
}
