/*
 * Carries an id and a login with a new leverage and group; group here is a plain String.
 */
package com.crm.rely.backend.core.entity.custom.login.demo;

import lombok.Data;

@Data
public class CustomLoginDemoUpdateLeverageByLoginEntity {
    private Long id;
    private Long login;
    private Integer leverage;
    private String group;
}
