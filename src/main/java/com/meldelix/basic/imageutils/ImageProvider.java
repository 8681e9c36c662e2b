/*
 * Inherits all FileProvider behaviour unchanged under its own class name.
 */
package com.meldelix.basic.imageutils;

import androidx.core.content.FileProvider;

public class ImageProvider extends FileProvider {
}
