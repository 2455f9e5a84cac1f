package com.crm.rely.backend.core.entity.manager;

import java.util.List;

import lombok.Data;

/** Request to the trading platform's manager to change a group's symbol leverages. */
@Data
public class GroupLeverageUpdateToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private String group;
    private List<GroupLeverageUpdateSymbol> symbols;
    private List<Long> logins;
}
