package com.valbetor.ht_ydt.ListData;

/**
 * One FIFO lot to take out: item, lot, location and quantity, all as text.
 */
public class OutProdFIFO {

    String item_id, lot_no, location_id, qty;

    public OutProdFIFO(String item_id, String lot_no, String location_id, String qty) {
        this.item_id = item_id;
        this.lot_no = lot_no;
        this.location_id = location_id;
        this.qty = qty;
    }

    public String getItem_id() {
        return item_id;
    }

    public String getLot_no() {
        return lot_no;
    }

    public String getLocation_id() {
        return location_id;
    }

    public String getQty() {
        return qty;
    }
}
