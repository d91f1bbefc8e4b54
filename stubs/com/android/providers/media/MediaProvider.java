/* Stand-in for the device's media store files table (authority "media", e.g.
 * MediaStore.Files.getContentUri("external")), which Robolectric lacks: every query lists the files
 * under the real folder Environment.getExternalStorageDirectory() as rows (_id, _data, mime_type,
 * _size, title, date_added) and keeps those its selection admits: "column LIKE ?" terms joined by
 * and/or, with brackets, as SQLite's case-insensitive LIKE with % and _.
 * Registered by the test or host: Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY). */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaProvider extends ContentProvider {
    private static final String[] COLUMNS = {FileColumns._ID, FileColumns.DATA, FileColumns.MIME_TYPE,
            FileColumns.SIZE, FileColumns.TITLE, FileColumns.DATE_ADDED};
    private static final Pattern TOKEN = Pattern.compile("\\(|\\)|\\?|[A-Za-z_]+");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), files);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String name = file.getName();
            Map<String, Object> row = new HashMap<>();
            row.put(FileColumns._ID, i + 1);
            row.put(FileColumns.DATA, file.getAbsolutePath());
            row.put(FileColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            row.put(FileColumns.SIZE, file.length());
            row.put(FileColumns.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            row.put(FileColumns.DATE_ADDED, file.lastModified() / 1000);
            if (selection == null || new Where(selection, selectionArgs, row).or()) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (Map.Entry<String, Object> column : row.entrySet()) {
                    builder.add(column.getKey(), column.getValue());
                }
            }
        }
        return cursor;
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /** Evaluates the selection on one row; every term is evaluated, so the arguments are used in order. */
    private static class Where {
        private final List<String> tokens = new ArrayList<>();
        private final String[] args;
        private final Map<String, Object> row;
        private int pos;
        private int arg;

        Where(String selection, String[] args, Map<String, Object> row) {
            Matcher matcher = TOKEN.matcher(selection);
            while (matcher.find()) {
                tokens.add(matcher.group());
            }
            this.args = args;
            this.row = row;
        }

        boolean or() {
            boolean value = and();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
                pos++;
                value = and() | value;
            }
            return value;
        }

        private boolean and() {
            boolean value = term();
            while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
                pos++;
                value = term() & value;
            }
            return value;
        }

        private boolean term() {
            if (tokens.get(pos).equals("(")) {
                pos++;
                boolean value = or();
                pos++; // ")"
                return value;
            }
            String column = tokens.get(pos);
            pos += 3; // column LIKE ?
            return like(String.valueOf(row.get(column)), args[arg++]);
        }

        private static boolean like(String value, String pattern) {
            StringBuilder regex = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
            return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
        }
    }

    @Override
    public String getType(Uri uri) {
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
