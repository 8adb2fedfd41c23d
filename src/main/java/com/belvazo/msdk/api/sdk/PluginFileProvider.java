/*
 * Serves files from the app's cache folder through content URIs. getUri builds the URI for a file,
 * and openFile maps it back to the file of that name in the cache folder. Only reads are served;
 * the table methods do nothing.
 */
package com.belvazo.msdk.api.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the payment plugin, copied to the app's private cache folder, to the system installer:
 * content://&lt;package&gt;.plugin/&lt;file name&gt;, read-only, readable only through the grant on
 * the install intent.
 */
public class PluginFileProvider extends ContentProvider {

	public static Uri getUri(Context context, File file) {
		// The URI reaches this provider only when its registered authority is the package name
		// plus ".plugin".
		return Uri.parse("content://" + context.getPackageName() + ".plugin/" + Uri.encode(file.getName()));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the name is taken, so the file stays inside the cache folder.
		File file = new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
		// getLastPathSegment decodes the URI, so "..%2Fx.apk" arrives as "../x.apk" and getName
		// keeps "x.apk". The mode is ignored, and a missing file makes open throw
		// FileNotFoundException.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
