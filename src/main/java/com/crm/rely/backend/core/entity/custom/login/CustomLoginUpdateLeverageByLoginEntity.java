/*
 * Carries an id and a login plus new leverage and group code.
 */
package com.crm.rely.backend.core.entity.custom.login;

import lombok.Data;

@Data
public class CustomLoginUpdateLeverageByLoginEntity {
    private Long id;
    private Long login;
    private Integer leverage;
    private String groupCode;
}
