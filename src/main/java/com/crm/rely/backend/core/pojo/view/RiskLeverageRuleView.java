/*
 * Lombok data holder for a login's platform, login type and old and new leverage, together with
 * its cId and country.
 */
package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

@Data
public class RiskLeverageRuleView {
    private Long login;
    private String platform;
    private Integer loginType;
    private Integer leverageOld;
    private Integer leverageNew;
    private Long cId;
    private String country;
}
