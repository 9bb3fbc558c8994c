package com.dalvifen.livephototest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        try {
            String authority = getContext().getPackageName() + ".updates";
            if (!authority.equals(uri.getAuthority()) || uri.getQuery() != null
                    || uri.getFragment() != null || uri.getPathSegments().size() != 1) {
                throw new Exception();
            }
            File file = AppUpdatePolicy.apkFile(new File(getContext().getCacheDir(), "app-updates"),
                    uri.getLastPathSegment());
            if (!file.isFile()) throw new Exception();
            return file;
        } catch (Exception e) { throw new FileNotFoundException("安装包不存在"); }
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("只允许读取安装包");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        try {
            File file = file(uri);
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException e) { return null; }
    }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(""); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(""); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(""); }
}
