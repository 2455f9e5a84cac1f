/*
 * Holds an id, a list of logins, and valid and loginStatus values shared by all of them.
 */
package com.crm.rely.backend.core.entity.custom.login;

import java.util.List;

import lombok.Data;

@Data
public class CustomLoginUpdateStatusEntity {
    private Long id;
    private List<Long> logins;
    private Integer valid;
    private Integer loginStatus;
}
