/*
 * Maps a whole file into memory and returns an object holding the native address of the mapping.
 * On a 64-bit JVM on Windows it uses this class's native map0 and unmap0; elsewhere it reaches the
 * JDK's internal Unix file dispatcher by reflection. Each mapping stays in a shared registry from
 * open until close. A zero address marks it unmapped, so close unmaps at most once.
 */
package com.zendeno.core.util;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.AgentVersion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileMapper {
	static {
		// Runs at class initialization, so before any native method here can be called.
		NativeLibraries.load(FileMapper.class, 2);
	}
	private static native long[] map0(byte[] filePath, boolean readWrite, long length);
	private static native void unmap0(long address, long length);

	/**
	 * Synchronized because open adds to it and close removes from it, possibly on different
	 * threads.
	 */
	private static Set<Mapping> openMappings = Collections.synchronizedSet(new HashSet<>());

	/**
	 * If the property is absent, the JVM is treated as 32-bit.
	 */
	private static final boolean is64Bit = System.getProperty("sun.arch.data.model", "32").equals("64");

	public static Mapping open(File file, boolean readWrite) throws IOException {
		Mapping mapping;
		if (AgentEnvironment.isWindows() && is64Bit) {
			mapping = new WindowsMapping(file, readWrite);
		}
		else {
			// On a 32-bit JVM a file over Integer.MAX_VALUE bytes, e.g. 3 GB, is refused before
			// anything is opened.
			if (!is64Bit && file.length() > Integer.MAX_VALUE)
				throw new RuntimeException("mapping size is " + file.length() + ", needs a 64-bit JVM");

			mapping = new UnixMapping(file, readWrite);
		}
		// Registered only after the constructor succeeds, so a failed mapping never enters the
		// set.
		openMappings.add(mapping);
		return mapping;
	}

	public static class UnixMapping extends Mapping {
		private static final Method mapMethod;
		private static final Method unmapMethod;
		private static final int MAP_READ_ONLY = 0, MAP_READ_WRITE = 1, MAP_PRIVATE = 2;

		static {
			try {
				// A failure here fails class initialization, so no UnixMapping can be created
				// afterwards.
				Class<?> dispatcherClass = Class.forName("sun.nio.ch.UnixFileDispatcherImpl");
				mapMethod = findMethod(dispatcherClass, "map0", FileDescriptor.class,
						Integer.TYPE, Long.TYPE, Long.TYPE, Boolean.TYPE);
				unmapMethod = findMethod(dispatcherClass, "unmap0", Long.TYPE, Long.TYPE);
			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		private static Method findMethod(Class<?> c, String name, Class<?>... parameterTypes) throws Exception {
			Method m = c.getDeclaredMethod(name, parameterTypes);
			m.setAccessible(true);
			return m;
		}

		private final RandomAccessFile raf;
		private final FileChannel channel;
		private final long size;

		private UnixMapping(File file, boolean readWrite) throws IOException {
			super(file);
			String mode = "r";
			int prot = MAP_READ_ONLY;
			if (readWrite) {
				mode = "rw";
				prot = MAP_READ_WRITE;
			}
			this.raf = new RandomAccessFile(file, mode);
			this.channel = raf.getChannel();
			try {
				size = file.length();
				// Maps from offset 0 over the file length read just above; size is kept so
				// unmapping covers the same range.
				address = (Long) mapMethod.invoke(null, raf.getFD(), prot, 0L, size, false);
			}
			catch (IllegalAccessException ex) {
				raf.close();
				throw new RuntimeException(ex);
			}
			catch (InvocationTargetException ex) {
				raf.close();
				// An IOException from the mapping call is rethrown as is; any other cause is
				// wrapped in one.
				if (ex.getCause() instanceof IOException)
					throw (IOException) ex.getCause();
				else
					throw new IOException(ex.getCause());
			}
		}

		@Override
		public synchronized void close() {
			super.close();
			// Close failures are swallowed so that the unmap below still runs.
			try {
				channel.close();
			}
			catch (Throwable ignored) {
			}
			try {
				raf.close();
			}
			catch (Throwable ignored) {
			}
			if (address != 0L) {
				try {
					unmapMethod.invoke(null, address, size);
				}
				catch (IllegalAccessException | InvocationTargetException e) {
					throw new RuntimeException(e);
				}
				finally {
					// Reset even if unmapping throws, so a later close, e.g. from finalize, does
					// not unmap again.
					address = 0L;
				}
			}
		}
	}

	public static class WindowsMapping extends Mapping {
		private long length;

		private WindowsMapping(File file, boolean readWrite) throws IOException {
			super(file);
			long[] tuple = map0(AgentVersion.getNativePath(file, true), readWrite, file.length());
			// A null result or a three-element one means failure, the latter with two values for
			// the message; otherwise element 0 is the address and element 1 the length used for
			// unmapping.
			if (tuple == null)
				throw new IOException("could not map file " + file);
			else if (tuple.length == 3)
				throw new IOException("could not map file " + file + ": " + tuple[0] + ", " + tuple[1]);
			else {
				address = tuple[0];
				length = tuple[1];
			}
		}

		@Override
		public synchronized void close() {
			super.close();
			if (address != 0L) {
				try {
					FileMapper.unmap0(address, length);
				}
				finally {
					address = 0L;
					length = 0L;
				}
			}
		}
	}

	public static abstract class Mapping implements AutoCloseable {
		protected Mapping(File file) {
			this.file = file;
			// Records where the mapping was created; toString prints it.
			stackTrace = Thread.currentThread().getStackTrace();
		}

		protected long address;
		private final File file;
		private StackTraceElement[] stackTrace;

		public long getAddress() {
			return address;
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			close();
		}

		/**
		 * Subclasses call this first, so the mapping leaves the registry even if their own release
		 * fails.
		 */
		@Override
		public synchronized void close() {
			openMappings.remove(this);
		}

		@Override
		public String toString() {
			return "Mapping{" +
					"address=" + address +
					", file=" + file +
					", stackTraceElements=" + Arrays.toString(stackTrace) +
					'}';
		}
	}
}
