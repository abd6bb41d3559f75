package com.hg.framework.manager;

public interface SocialGamingBackend extends ModuleBackend {
}
