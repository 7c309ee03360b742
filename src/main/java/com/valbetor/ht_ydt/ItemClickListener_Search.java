/*
 * Callback passing one clicked search entry as a string.
 */
package com.valbetor.ht_ydt;

public interface ItemClickListener_Search {
    void OnItemClicked(String item);
}
