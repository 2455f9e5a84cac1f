/*
 * Records a login's valid value on a platform, tagged with the request serial.
 */
package com.crm.rely.backend.core.entity.risk.login.valid;

import lombok.Data;

@Data
public class RiskLoginValidAddEntity {
    private String serial;
    private Long login;
    private String platform;
    private Integer valid;
}
