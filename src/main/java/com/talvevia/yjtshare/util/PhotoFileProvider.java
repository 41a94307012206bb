/*
 * Empty FileProvider subclass; all its behavior comes from the support library.
 */
package com.talvevia.yjtshare.util;

import android.support.v4.content.FileProvider;

public class PhotoFileProvider extends FileProvider {
}
