package com.zendeno.core.heap;

import com.zendeno.core.model.ClassInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The classes of a snapshot, by the snapshot id of their class object.
 */
public class ClassMap {

	private final Map<Integer, ClassInfo> byId = new HashMap<>();
	private final List<ClassInfo> classes = new ArrayList<>();
	private final Classes view = new Classes();

	void add(ClassInfo classInfo) {
		byId.put(classInfo.getId(), classInfo);
		classes.add(classInfo);
	}

	/**
	 * null for an id that is not a class.
	 */
	public ClassInfo get(long id) {
		return byId.get((int)id);
	}

	public Classes getClasses() {
		return view;
	}

	public class Classes {

		/**
		 * The classes in the order the dump lists them.
		 */
		public Iterator<ClassInfo> classIterator() {
			return classes.iterator();
		}
	}
}
