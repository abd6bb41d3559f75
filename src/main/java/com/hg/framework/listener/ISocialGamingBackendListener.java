package com.hg.framework.listener;

public interface ISocialGamingBackendListener {
}
