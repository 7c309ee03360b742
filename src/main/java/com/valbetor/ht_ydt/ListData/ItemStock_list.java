package com.valbetor.ht_ydt.ListData;

/**
 * One stock row of a part: row number, stock id, lot, location, label (box) count and quantity.
 */
public class ItemStock_list {

    String id, stock_id, lot_no, location,
            box, qty;

    public ItemStock_list(String id, String stock_id, String lot_no, String location, String box,
                          String qty) {
        this.id = id;
        this.stock_id = stock_id;
        this.lot_no = lot_no;
        this.location = location;
        this.box = box;
        this.qty = qty;
    }

    public String getId() {
        return id;
    }

    public String getLot_no() {
        return lot_no;
    }

    public String getLocation() {
        return location;
    }

    public String getBox() {
        return box;
    }

    public String getQty() {
        return qty;
    }
}
