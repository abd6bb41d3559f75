/*
 * Holds the backends of one manager in a map by module identifier, which create, get and dispose
 * guard with the registry's own lock. create builds a backend reflectively and stores it only if
 * construction and the cast to the backend type both succeed. The callback index only labels log
 * lines.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;

import java.util.HashMap;

/**
 * The modules of one manager by their identifiers. A module's backend is built by reflection
 * from its class name; a backend that can't be built leaves the module out and logs why.
 */
class ModuleRegistry<B extends ModuleBackend> {

	private final String mManagerName;
	private final Class<B> mBackendType;
	private final HashMap<String, B> mModules = new HashMap<String, B>();
	private int mCallbackIndex = -1;

	ModuleRegistry(String managerName, Class<B> backendType) {
		mManagerName = managerName;
		mBackendType = backendType;
	}

	void configure(int callbackIndex) {
		mCallbackIndex = callbackIndex;
	}

	synchronized void create(String moduleIdentifier, String backendClassName, HashMap<String, String> backendData) {
		try {
			final Object backend = Class.forName(backendClassName)
					.getConstructor(String.class, HashMap.class)
					.newInstance(moduleIdentifier, backendData);
			// put replaces any backend already stored under the same identifier.
			mModules.put(moduleIdentifier, mBackendType.cast(backend));
		} catch (ReflectiveOperationException | ClassCastException e) {
			// A constructor that throws arrives wrapped in InvocationTargetException, so its cause
			// is logged. A failure without a cause, such as a class of the wrong type, is logged
			// itself.
			final Throwable cause = e.getCause() != null ? e.getCause() : e;
			FrameworkWrapper.logError(mManagerName + "(" + mCallbackIndex + "): failed to create module " + moduleIdentifier
					+ " with backend " + backendClassName + "\n    " + cause);
		}
	}

	synchronized B get(String moduleIdentifier) {
		final B backend = mModules.get(moduleIdentifier);
		if (backend == null) {
			FrameworkWrapper.logError(mManagerName + "(" + mCallbackIndex + "): unknown module " + moduleIdentifier);
		}
		return backend;
	}

	void init(String moduleIdentifier) {
		final B backend = get(moduleIdentifier);
		if (backend != null) {
			backend.init();
		}
	}

	void dispose(String moduleIdentifier) {
		final B backend;
		// The backend is removed under the lock but disposed after the lock is released. An
		// unknown identifier is ignored here without logging, unlike init.
		synchronized (this) {
			backend = mModules.remove(moduleIdentifier);
		}
		if (backend != null) {
			backend.dispose();
		}
	}
}
