package com.crm.rely.backend.core.entity.manager;

import lombok.Data;

/** Request to the trading platform's manager to count an account's trades. */
@Data
public class AccountTradesVerifyToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private Long login;
    private Integer total;
}
