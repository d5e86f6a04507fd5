/*
 * Option for getVideoInfo holding one path, firstFramePath, which is stored and returned as given,
 * with no default.
 */
package com.zalrevio.library_photo.option;

public class GetVideoInfoOption {
    private String firstFramePath;

    public String getFirstFramePath() {
        return firstFramePath;
    }

    public void setFirstFramePath(String firstFramePath) {
        this.firstFramePath = firstFramePath;
    }
}
