package com.valbetor.ht_ydt.ListData;

/**
 * One BOM row of a rework or NG label: row number, BOM id, part no and name, lot, quantity and
 * unit.
 */
public class Rework_List {

    String no, id, part_no, parts_name,
            lot_no, qty, unit;

    public Rework_List(String no, String id, String part_no, String parts_name, String lot_no,
                       String qty, String unit) {
        this.no = no;
        this.id = id;
        this.part_no = part_no;
        this.parts_name = parts_name;
        this.lot_no = lot_no;
        this.qty = qty;
        this.unit = unit;
    }

    public String getNo() {
        return no;
    }

    public String getId() {
        return id;
    }

    public String getPart_no() {
        return part_no;
    }

    public String getParts_name() {
        return parts_name;
    }

    public String getLot_no() {
        return lot_no;
    }

    public String getQty() {
        return qty;
    }

    public String getUnit() {
        return unit;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public void setLot_no(String lot_no) {
        this.lot_no = lot_no;
    }
}
