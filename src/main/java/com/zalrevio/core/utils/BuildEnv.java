package com.zalrevio.core.utils;

/**
 * 构建环境：按环境配置的值（如 weixin_appid 的四个 id，以 ":" 分隔）中当前构建所用的序号 0..3。
 */
public final class BuildEnv {
    /**
     * Index 0 selects the first of the ":"-separated values.
     */
    private static final int INDEX = 0;

    private BuildEnv() {
    }

    public static int index() {
        return INDEX;
    }
}
