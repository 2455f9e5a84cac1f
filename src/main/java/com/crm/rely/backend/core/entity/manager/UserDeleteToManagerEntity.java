package com.crm.rely.backend.core.entity.manager;

import java.util.List;

import lombok.Data;

/** Request to the trading platform's manager to delete accounts. */
@Data
public class UserDeleteToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private List<Long> logins;
}
