package com.google.android.exoplayer2.audio;

/**
 * Stand-in for ExoPlayer 2.11 (com.google.android.exoplayer, not served here): audio attributes (there is no audio output here).
 */
public final class AudioAttributes {
    public final int contentType;

    private AudioAttributes(int contentType) {
        this.contentType = contentType;
    }

    public static final class Builder {
        private int contentType;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType);
        }
    }
}
