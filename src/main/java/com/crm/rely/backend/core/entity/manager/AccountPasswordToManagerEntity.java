package com.crm.rely.backend.core.entity.manager;

import lombok.Data;

/** Request to the trading platform's manager to set an account's master or investor password. */
@Data
public class AccountPasswordToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private Long login;
    private String masterPass;
    private String investorPass;
}
