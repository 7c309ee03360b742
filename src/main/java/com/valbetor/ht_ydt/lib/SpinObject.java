/*
 * Base for spinner entries: subclasses supply id and name, and equality compares ids only.
 */
package com.valbetor.ht_ydt.lib;

public abstract class SpinObject {

    public abstract String getId();

    public abstract String getName();

    @Override
    public boolean equals(Object obj) {
        return ((SpinObject) obj).getId().equals(getId());
    }

}
