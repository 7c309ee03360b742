/*
 * Groups two enums: Action_Type with three kinds of work, and Menu with nine constants covering
 * inbound, QC, outbound and NG entries.
 */
package com.valbetor.ht_ydt.lib;

public class ActionType {
    public enum Action_Type {
        INBOUND,
        OUTBOUND,
        QC
    }

    public enum Menu {
        INBOUND_SCHEDULE,
        INBOUND_MANUAL,
        INBOUND_REWORK,
        INBOUND_REWORK_NG,
        QC_SCHEDULE,
        WORK_OUTBOUND,
        DELIVERY_OUTBOUND,
        OUTBOUND_MANUAL,
        NG_IN_PROCESS
    }
}
