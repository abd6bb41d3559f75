package com.hg.framework.manager;

/**
 * A backend of a manager module. Backends are built by the managers from their class names
 * through a (String moduleIdentifier, HashMap&lt;String, String&gt; backendData) constructor.
 */
public interface ModuleBackend {

	void init();

	void dispose();
}
