/*
 * Loads the native library that holds a class's native methods. A library that cannot be found is
 * not an error here: only the platforms that call the natives need it, and there the first native
 * call fails instead.
 */
package com.zendeno.core.util;

public final class NativeLibraries {
	private NativeLibraries() {
	}

	/**
	 * Loads the library named after the owner class and the version of its native interface, e.g.
	 * zendeno_filemapper_2.
	 */
	public static void load(Class<?> owner, int version) {
		try {
			System.loadLibrary("zendeno_" + owner.getSimpleName().toLowerCase() + "_" + version);
		}
		catch (UnsatisfiedLinkError | SecurityException ignored) {
		}
	}
}
