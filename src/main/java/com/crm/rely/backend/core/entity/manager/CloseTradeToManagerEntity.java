package com.crm.rely.backend.core.entity.manager;

import lombok.Data;

/** Request to the trading platform's manager to close all open trades of a login. */
@Data
public class CloseTradeToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private Long login;
}
