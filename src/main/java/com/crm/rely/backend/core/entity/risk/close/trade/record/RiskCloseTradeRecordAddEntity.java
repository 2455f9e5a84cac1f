/*
 * Holds one record of a close-trade action on a login and platform, with its serial, status and
 * note.
 */
package com.crm.rely.backend.core.entity.risk.close.trade.record;

import lombok.Data;

@Data
public class RiskCloseTradeRecordAddEntity {
    private String serial;
    private Long login;
    private String platform;
    private Integer closeTradeStatus;
    private String note;
}
