package com.obnomex.util.thumbs;

/**
 * Told when a thumb asked for has been loaded.
 */
public interface ThumbListener {
    void thumbAvailable(Thumb thumb);
}
