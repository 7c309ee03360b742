package com.valbetor.ht_ydt.ListData;

/**
 * One entry of a search list (a supplier name or a part number).
 */
public class Data {

    String data;

    public Data(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
