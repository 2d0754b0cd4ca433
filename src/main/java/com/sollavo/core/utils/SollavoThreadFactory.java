/*
 * Gives each thread the single name set at construction, so every thread of a pool shares it;
 * daemon status and priority come from the creating thread.
 */
package com.sollavo.core.utils;

import java.util.concurrent.ThreadFactory;

/**
 * Names each thread it makes, so that the pools show in thread dumps and logs.
 */
public class SollavoThreadFactory implements ThreadFactory {
    private final String name;

    public SollavoThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
