package com.zalrevio.library_photo.event;

/**
 * 打开相机事件
 */
public class OpenCameraEvent extends BaseEvent<String> {

}
