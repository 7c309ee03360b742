package com.valbetor.ht_ydt;

public interface ClickItem_Rework {
    void Item_Rework(String str, String str2, String str3, String str4, String str5, String str6);
}
