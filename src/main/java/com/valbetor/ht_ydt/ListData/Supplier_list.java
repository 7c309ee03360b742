package com.valbetor.ht_ydt.ListData;

/**
 * Holds one supplier's id, name and alias, all as text.
 */
public class Supplier_list {

    String id, name, alias;

    public Supplier_list(String id, String name, String alias) {
        this.id = id;
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }
}
