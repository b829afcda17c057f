/*
 * Subclasses the support library FileProvider without adding or changing any behavior.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {

}
