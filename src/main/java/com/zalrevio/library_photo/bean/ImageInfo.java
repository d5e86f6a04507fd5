/*
 * BaseInfo subtype with no members of its own, used for getImageInfo results.
 */
package com.zalrevio.library_photo.bean;

public class ImageInfo extends BaseInfo {
}
