package me.alnerix.imaging.core;

/**
 * The editor's tools. The names match the ones EditConfig's limits and autoSelected give; NONE
 * leaves the canvas untouched.
 */
public enum IMGMode {
    /**
     * IMGView's canvas takes no touches in NONE or TEXT.
     */
    NONE,
    DOODLE,
    TEXT,
    CROP,
    SHAPE
}
