package com.velralia.netschematic.ui.render;

/**
 * An opaque handle to a renderer texture.
 */
public interface TextureHandle {
}
