package com.bralatix.app;

/**
 * Bitmap effects for the caller pictures. Its users only create it; it has no effect of its own
 * to apply.
 */
public class ImageFilters {
}
