/*
 * A fixed compile-time flag; isRelease() always returns false here.
 */
package com.zalrevio.core;

/**
 * 构建类型配置：当前为调试构建。
 */
public final class MBuildConfig {
    private static final boolean RELEASE = false;

    private MBuildConfig() {
    }

    public static boolean isRelease() {
        return RELEASE;
    }
}
