package com.raltatia.datacollection.measurements.storage;

/**
 * One upload of one table: the object that the upload locks on, and the table that it holds.
 */
public class UploadSession {

    /**
     * toString() prints "UploadSession(null)" until a table is set.
     */
    private String lockedTable;

    public void setLockedTable(String lockedTable) {
        this.lockedTable = lockedTable;
    }

    @Override
    public String toString() {
        return "UploadSession(" + lockedTable + ")";
    }
}
