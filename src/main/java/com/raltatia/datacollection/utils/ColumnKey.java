package com.raltatia.datacollection.utils;

/**
 * A column of a measurement table: its name, the Java type of its values and the schema version
 * that added it.
 */
public interface ColumnKey {

    String getName();

    /**
     * sqlType maps this class to the column's SQL type; any class it does not list becomes TEXT.
     */
    Class getType();

    int getVersion();
}
