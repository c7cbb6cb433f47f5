/*
 * Reflective look-ups of a library's members, made accessible (private ones too). A miss gives a
 * result whose value is null.
 */
package com.zendeno.agent.util.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FieldLookup {
    public static final Object[] EMPTY_ARGS = new Object[0];
    public static final Class<?>[] NO_PARAMETER_TYPES = new Class<?>[0];

    /**
     * The member found, or null.
     */
    public static class Result<T> {
        public final T value;

        Result(T value) {
            this.value = value;
        }
    }

    private FieldLookup() {
    }

    /**
     * The field declared by the class or its nearest superclass.
     */
    public static Result<Field> findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return new Result<>(makeAccessible(c.getDeclaredField(name)));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return new Result<>(null);
    }

    /**
     * The method declared by the class or its nearest superclass.
     */
    public static Result<Method> findDeclaredMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return new Result<>(makeAccessible(c.getDeclaredMethod(name, parameterTypes)));
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return new Result<>(null);
    }

    /**
     * The method as findDeclaredMethod finds it, else the public one, inherited or an interface's
     * default method.
     */
    public static Result<Method> lookupMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        Result<Method> declared = findDeclaredMethod(clazz, name, parameterTypes);
        if (declared.value != null) {
            return declared;
        }
        try {
            return new Result<>(makeAccessible(clazz.getMethod(name, parameterTypes)));
        } catch (NoSuchMethodException e) {
            return new Result<>(null);
        }
    }

    public static <T extends AccessibleObject> T makeAccessible(T member) {
        member.setAccessible(true);
        return member;
    }
}
