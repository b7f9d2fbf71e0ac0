/*
 * Subclasses the AndroidX FileProvider unchanged, giving it its own class name.
 */
package com.quanotra.cordova.open;

public class FileProvider extends androidx.core.content.FileProvider {}
