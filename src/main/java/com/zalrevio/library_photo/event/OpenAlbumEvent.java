package com.zalrevio.library_photo.event;

import com.zalrevio.library_photo.bean.SelectPhotoResult;

import java.util.List;

/**
 * 打开相册事件
 */
public class OpenAlbumEvent extends BaseEvent<List<SelectPhotoResult>> {
}
