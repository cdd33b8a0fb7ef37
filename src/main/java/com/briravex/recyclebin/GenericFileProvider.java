/*
 * Exposes the AndroidX FileProvider under this app's own class name.
 */
package com.briravex.recyclebin;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
