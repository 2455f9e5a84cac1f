/*
 * Carries an id and a login plus new comPoint and hide values.
 */
package com.crm.rely.backend.core.entity.custom.login;

import lombok.Data;

@Data
public class CustomLoginUpdateHideAndPointByLoginEntity {
    private Long id;
    private Long login;
    private Float comPoint;
    private Integer hide;
}
