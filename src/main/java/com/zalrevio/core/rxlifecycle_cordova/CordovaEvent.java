/*
 * Lifecycle stages in declaration order, from INITIALIZE to DESTROY.
 */
package com.zalrevio.core.rxlifecycle_cordova;

/**
 * 描述: Cordova插件生命周期事件
 */
public enum CordovaEvent {
    INITIALIZE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY
}
