/*
 * Keeps decoded bitmaps for Volley's ImageLoader in an LruCache under the key string Volley
 * passes. sizeOf counts bytes, so maxSize is a byte budget, and the least recently used images are
 * dropped once the total exceeds it.
 */
package com.bralanor;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's memory cache of images, sized in bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String url, Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
