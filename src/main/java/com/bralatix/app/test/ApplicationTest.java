/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.bralatix.app.test;

public class ApplicationTest {}
