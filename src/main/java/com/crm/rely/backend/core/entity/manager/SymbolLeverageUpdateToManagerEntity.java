package com.crm.rely.backend.core.entity.manager;

import lombok.Data;

/** Request to the trading platform's manager to set a symbol's leverage. */
@Data
public class SymbolLeverageUpdateToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private String symbol;
    private Integer leverage;
}
