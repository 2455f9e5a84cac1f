/*
 * Records a credit revoke for a login on a platform, keyed by serial.
 */
package com.crm.rely.backend.core.entity.risk.revoke.credit.record;

import lombok.Data;

@Data
public class RiskRevokeCreditRecordAddEntity {
    private String serial;
    private Long login;
    private String platform;
}
