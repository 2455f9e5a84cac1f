/*
 * Pairs a record id and a login with a new group type.
 */
package com.crm.rely.backend.core.entity.custom.login;

import lombok.Data;

@Data
public class CustomLoginUpdateGroupTypeByLoginEntity {
    private Long id;
    private Long login;
    private Long groupType;
}
