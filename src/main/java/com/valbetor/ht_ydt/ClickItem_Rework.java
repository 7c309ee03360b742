/*
 * Callback for a rework row, passing its fields as strings.
 */
package com.valbetor.ht_ydt;

public interface ClickItem_Rework {
    void Item_Rework(String id, String part_no, String parts_name, String qty, String unit, String lot_no);
}
