package com.raltatia.datacollection;

/**
 * The version of the data-collection library, reported with every uploaded row (DC_VRS_CODE).
 */
public class DataCollectionVersion {

    /**
     * CellColumn and LocationColumn return this same number from getVersion().
     */
    public static final int VERSION = 3021000;
}
