/*
 * Dumps all the rows of a cursor into a file named after the table plus .csv, in the app's
 * external files folder. The header comes first, then one line per row, and join quotes every
 * field. After writing, even on failure, the cursor is moved back to its first row so its caller
 * can keep reading it.
 */
package com.raltatia.datacollection.utils;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes the rows that an upload is about to send to a CSV file named by the table, in the app's
 * external files folder. The cursor is left on its first row.
 */
public class DatabaseExporter {

    private final Context context;
    private final String table;

    public DatabaseExporter(Context context, String table) {
        this.context = context;
        this.table = table;
    }

    public File export(Cursor cursor) throws IOException {
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            throw new IOException("No external storage");
        }
        // FileWriter opens the file without append, so each export replaces the previous file for
        // this table.
        File file = new File(folder, table + ".csv");
        Writer writer = new FileWriter(file);
        try {
            writer.write(join(cursor.getColumnNames()));
            for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
                String[] values = new String[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    // SQL NULL becomes an empty quoted field, so it can't be told apart from an
                    // empty string.
                    values[i] = cursor.isNull(i) ? "" : cursor.getString(i);
                }
                writer.write(join(values));
            }
        } finally {
            writer.close();
            // This runs even when a write throws, so the cursor is always rewound for its next
            // reader.
            cursor.moveToFirst();
        }
        return file;
    }

    private static String join(String[] values) {
        StringBuilder line = new StringBuilder();
        for (String value : values) {
            if (line.length() > 0) {
                line.append(',');
            }
            // Inner quotes are doubled, so a"b becomes "a""b", and commas or quotes inside a value
            // keep the columns aligned.
            line.append('"').append(value.replace("\"", "\"\"")).append('"');
        }
        return line.append('\n').toString();
    }
}
