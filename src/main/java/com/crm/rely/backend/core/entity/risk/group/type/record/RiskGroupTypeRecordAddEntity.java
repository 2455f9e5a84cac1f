/*
 * Records a login's group type change on a platform as its old and new values.
 */
package com.crm.rely.backend.core.entity.risk.group.type.record;

import lombok.Data;

@Data
public class RiskGroupTypeRecordAddEntity {
    private Long login;
    private String platform;
    private Long groupTypeOld;
    private Long groupTypeNew;
}
