package com.xiaomi.appuniverse.provider;

import androidx.core.content.FileProvider;

/**
 * The app's FileProvider (authority com.xiaomi.appuniverse.fileprovider, paths in
 * res/xml/file_paths.xml): gives content uris for downloaded apks and shared images. The path
 * table is read on the first getUriForFile, not when the process starts.
 */
public class LazyFileProvider extends FileProvider {
}
