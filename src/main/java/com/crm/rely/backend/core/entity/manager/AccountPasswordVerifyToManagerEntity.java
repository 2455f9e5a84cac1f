package com.crm.rely.backend.core.entity.manager;

import lombok.Data;

/** Request to the trading platform's manager to verify an account's master password. */
@Data
public class AccountPasswordVerifyToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private Long login;
    private String masterPass;
}
