/*
 * Callback for a manual outbound row, passing its values as strings.
 */
package com.valbetor.ht_ydt;

public interface ClickItem_OutboundManual {
    void Item_Outbound_Manual(String label_id, String pick_qty, String act_stock_qty, String remain_qty, String control_unit);
}
