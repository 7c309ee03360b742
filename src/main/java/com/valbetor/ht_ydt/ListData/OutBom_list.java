/*
 * Mutable record for one bill-of-materials line. It holds a product number, a reference parts
 * number, the parts number and name, a quantity ratio and a unit quantity, all as strings. The
 * class does no arithmetic, so the ratio and unit quantity are never combined or parsed.
 */
package com.valbetor.ht_ydt.ListData;

public class OutBom_list {
    String product_no, ref_parts_no, parts_no, parts_name,
            qty_ratio,unit_qty;

    /**
     * Arguments are stored in field order. Because ref_parts_no and parts_no are both Strings,
     * swapping them compiles but stores them in the wrong fields.
     */
    public OutBom_list(String product_no, String ref_parts_no, String parts_no,
                       String parts_name, String qty_ratio, String unit_qty) {

        this.product_no = product_no;
        this.ref_parts_no = ref_parts_no;
        this.parts_no = parts_no;
        this.parts_name = parts_name;
        this.qty_ratio = qty_ratio;
        this.unit_qty = unit_qty;
    }

    public String getProduct_no() {
        return product_no;
    }

    public void setProduct_no(String product_no) {
        this.product_no = product_no;
    }

    public String getRef_parts_no() {
        return ref_parts_no;
    }

    public void setRef_parts_no(String ref_parts_no) {
        this.ref_parts_no = ref_parts_no;
    }

    public String getParts_no() {
        return parts_no;
    }

    public void setParts_no(String parts_no) {
        this.parts_no = parts_no;
    }

    public String getParts_name() {
        return parts_name;
    }

    public void setParts_name(String parts_name) {
        this.parts_name = parts_name;
    }

    /**
     * The ratio is returned as text. Converting it to a number, and handling non-numeric input, is
     * up to the caller.
     */
    public String getQty_ratio() {
        return qty_ratio;
    }

    public void setQty_ratio(String qty_ratio) {
        this.qty_ratio = qty_ratio;
    }

    public String getUnit_qty() {
        return unit_qty;
    }

    public void setUnit_qty(String unit_qty) {
        this.unit_qty = unit_qty;
    }
}
