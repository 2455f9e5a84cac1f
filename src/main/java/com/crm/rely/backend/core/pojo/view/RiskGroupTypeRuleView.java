/*
 * Lombok data holder for a login's platform with an old and a new group type.
 */
package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

@Data
public class RiskGroupTypeRuleView {
    private Long login;
    private String platform;
    private Long groupTypeOld;
    private Long groupTypeNew;
}
