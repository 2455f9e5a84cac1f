/*
 * Holds one leverage rule record for a login: the old and new leverage, its status, the login
 * type, country and the time it was added.
 */
package com.crm.rely.backend.core.entity.risk.leverage.record;

import java.util.Date;

import lombok.Data;

@Data
public class RiskLeverageRuleRecordAddEntity {
    private String serial;
    private Long login;
    private String platform;
    private Integer loginType;
    private Integer leverageOld;
    private Integer leverageNew;
    private Integer leverageStatus;
    private Long cId;
    private String country;
    private Date addTime;
}
