/*
 * Nests the STATUS enum with four constants, IMPORTED through COMPLETED.
 */
package com.valbetor.ht_ydt.lib;

public class StatusSchedule {
    public enum STATUS {
        IMPORTED,
        CONFIRMED,
        WORKING,
        COMPLETED
    }
}
