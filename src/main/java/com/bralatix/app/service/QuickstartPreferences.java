/*
 * Declares an empty class with no fields or methods.
 */
package com.bralatix.app.service;

public class QuickstartPreferences {
}
