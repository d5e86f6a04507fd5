/*
 * The kinds of shape that can be drawn: arrow, rectangle and oval.
 */
package me.alnerix.imaging.core.shape;

/**
 * 涂鸦形状
 *
 */
public enum IMGShape {
    ARROW,
    RECT,
    OVAL;
}
