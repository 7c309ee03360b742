package com.valbetor.ht_ydt;

public interface ClickItem_OutboundManual {
    void Item_Outbound_Manual(String str, String str2, String str3, String str4, String str5);
}
