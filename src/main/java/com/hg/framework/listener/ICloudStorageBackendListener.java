package com.hg.framework.listener;

public interface ICloudStorageBackendListener {
}
