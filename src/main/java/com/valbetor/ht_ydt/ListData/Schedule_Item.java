/*
 * Holds one schedule line as twenty-six string fields, set in a fixed constructor order. Every
 * field has a getter, and only the two FIFO fields have setters. All other values are fixed once
 * the line is built.
 */
package com.valbetor.ht_ydt.ListData;

/**
 * One schedule line, all fields as text. fifo_lot_no and fifo_location gather the lots and
 * locations of an outbound order's rows; display_sch "0" shows the line.
 */
public class Schedule_Item {

    /**
     * No field is converted or checked, so numbers stay text and a missing value is whatever
     * string the caller passed, such as "null".
     */
    String id, ref_id, order_no, order_dt,
            supplier, supplier_name, part_no, part_name,
            qty, act_qty, dest_location_id, status,
            control_unit, src_dept_id, dest_dept_id, product_no,
            product_name, action_det, fifo_lot_no, fifo_location,
            crusher_ratio, virgin_qty, crusher_qty, unit_qty,
            ref_parts_no, display_sch;

    /**
     * Every parameter is a String, so arguments in the wrong order still compile. Each call site
     * must follow this order exactly.
     */
    public Schedule_Item(String id, String ref_id, String order_no, String order_dt, String supplier,
                         String supplier_name, String part_no, String part_name, String qty,
                         String act_qty, String dest_location_id, String status, String control_unit,
                         String src_dept_id, String dest_dept_id, String product_no, String product_name,
                         String action_det, String fifo_lot_no, String fifo_location,
                         String crusher_ratio, String virgin_qty, String crusher_qty, String unit_qty,
                         String ref_parts_no, String display_sch) {
        this.id = id;
        this.ref_id = ref_id;
        this.order_no = order_no;
        this.order_dt = order_dt;
        this.supplier = supplier;
        this.supplier_name = supplier_name;
        this.part_no = part_no;
        this.part_name = part_name;
        // ScheduleItem_Adapter shows act_qty over qty and sends qty as plan_qty, so qty is the
        // planned figure.
        this.qty = qty;
        this.act_qty = act_qty;
        this.dest_location_id = dest_location_id;
        // ScheduleItem_Adapter compares status with the StatusSchedule names COMPLETED and WORKING
        // to colour rows.
        this.status = status;
        this.control_unit = control_unit;
        this.src_dept_id = src_dept_id;
        this.dest_dept_id = dest_dept_id;
        this.product_no = product_no;
        this.product_name = product_name;
        this.action_det = action_det;
        this.fifo_lot_no = fifo_lot_no;
        this.fifo_location = fifo_location;
        this.crusher_ratio = crusher_ratio;
        // ScheduleItem_Adapter uses an empty or "null" virgin_qty to choose the plain outbound
        // detail screen over the injection screen.
        this.virgin_qty = virgin_qty;
        this.crusher_qty = crusher_qty;
        this.unit_qty = unit_qty;
        this.ref_parts_no = ref_parts_no;
        this.display_sch = display_sch;
    }

    public String getId() {
        return id;
    }

    public String getRef_id() {
        return ref_id;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getOrder_dt() {
        return order_dt;
    }

    public String getSupplier() {
        return supplier;
    }

    public String getSupplier_name() {
        return supplier_name;
    }

    public String getPart_no() {
        return part_no;
    }

    public String getPart_name() {
        return part_name;
    }

    public String getQty() {
        return qty;
    }

    public String getAct_qty() {
        return act_qty;
    }

    public String getDest_location_id() {
        return dest_location_id;
    }

    public String getStatus() {
        return status;
    }

    public String getControl_unit() {
        return control_unit;
    }

    public String getSrc_dept_id() {
        return src_dept_id;
    }

    public String getDest_dept_id() {
        return dest_dept_id;
    }

    public String getProduct_no() {
        return product_no;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getAction_det() {
        return action_det;
    }

    public String getFifo_lot_no() {
        return fifo_lot_no;
    }

    public String getFifo_location() {
        return fifo_location;
    }

    public String getCrusher_ratio() {
        return crusher_ratio;
    }

    public String getVirgin_qty() {
        return virgin_qty;
    }

    public String getCrusher_qty() {
        return crusher_qty;
    }

    public String getUnit_qty() {
        return unit_qty;
    }

    public String getRef_parts_no() {
        return ref_parts_no;
    }

    public String getDisplay_sch() {
        return display_sch;
    }

    /**
     * The FIFO fields are the only ones that can change, so lot and location text can be filled in
     * after the line is built.
     */
    public void setFifo_lot_no(String fifo_lot_no) {
        this.fifo_lot_no = fifo_lot_no;
    }

    public void setFifo_location(String fifo_location) {
        this.fifo_location = fifo_location;
    }
}
