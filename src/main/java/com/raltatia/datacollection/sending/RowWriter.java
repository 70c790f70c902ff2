package com.raltatia.datacollection.sending;

import android.database.Cursor;

import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.measurements.storage.UploadSession;

import java.io.IOException;

/**
 * Writes an upload batch's rows as the JSON array "rows", one object per row with each column
 * under its name and by its type, and notes the batch's first and last row id in the stats.
 */
public class RowWriter {

    public static void writeRows(JsonGenerator generator, Cursor cursor, SendStore.UploadStats stats, UploadSession session) throws IOException {
        generator.writeArrayFieldStart("rows");
        // This is -1 when the query did not select _id; then no row id is noted and both bounds in
        // the stats stay -1.
        int idColumn = cursor.getColumnIndex("_id");
        // An empty cursor still writes the field, as "rows": [].
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            generator.writeStartObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                generator.writeFieldName(cursor.getColumnName(i));
                // Integers are written through getLong, so large ids and timestamps keep every
                // digit; the column's runtime type decides, not its declared type.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        generator.writeNumber(cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        generator.writeNumber(cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        generator.writeNull();
                        break;
                    default:
                        generator.writeString(cursor.getString(i));
                }
            }
            generator.writeEndObject();
            if (idColumn >= 0) {
                stats.noteRowId(cursor.getLong(idColumn));
            }
        }
        generator.writeEndArray();
    }
}
