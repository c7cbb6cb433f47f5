package com.zendeno.core.model;

import com.zendeno.core.heap.ClassMap;
import com.zendeno.core.heap.util.ints.IntList;

import java.util.ArrayList;

/**
 * A class of a heap snapshot. Its id is the snapshot id of its class object, and the superclass is
 * kept as an id looked up in the class map, so it can be rewired. The field list is fixed when the
 * snapshot is read and follows the layout of an instance: the class's own fields first, then those
 * of each superclass. Reference indexes of an instance point into this list.
 */
public class ClassInfo {

	/**
	 * The collection families whose content a walker knows how to visit.
	 */
	public enum Kind {
		HASH_MAP,
		TREE_MAP,
		LINKED_LIST,
		NONE
	}

	private final int id;
	private final String name;
	private final ClassMap classes;
	private int superClassId;
	private ArrayList<ClassField> fields = new ArrayList<>();
	private ArrayList<ClassField> staticFields = new ArrayList<>();
	private final IntList instanceIds = new IntList();

	public ClassInfo(int id, String name, int superClassId, ClassMap classes) {
		this.id = id;
		this.name = name;
		this.superClassId = superClassId;
		this.classes = classes;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ClassInfo getSuperClass() {
		return superClassId < 0 ? null : classes.get(superClassId);
	}

	public void setSuperClassId(int superClassId) {
		this.superClassId = superClassId;
	}

	/**
	 * Every instance field, inherited ones included, in instance layout order.
	 */
	public ArrayList<ClassField> getFields() {
		return fields;
	}

	/**
	 * The static fields this class declares, in the order of the values in its AttributeValues.
	 */
	public ArrayList<ClassField> getStaticFields() {
		return staticFields;
	}

	public void setFields(ArrayList<ClassField> fields, ArrayList<ClassField> staticFields) {
		this.fields = fields;
		this.staticFields = staticFields;
	}

	/**
	 * The ids of the instances of exactly this class, in dump order.
	 */
	public IntList getInstanceIds() {
		return instanceIds;
	}

	/**
	 * The first instance field of that name, searching the class's own fields before inherited
	 * ones; null if there is none.
	 */
	public ClassField getField(String fieldName) {
		for (ClassField field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * True for the named class itself and for any class below it.
	 */
	public boolean isSubclassOf(String className) {
		for (ClassInfo c = this; c != null; c = c.getSuperClass()) {
			if (c.name.equals(className)) {
				return true;
			}
		}
		return false;
	}
}
