package com.hg.framework.manager;

public interface CloudStorageBackend extends ModuleBackend {
}
