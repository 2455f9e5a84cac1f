package com.crm.rely.backend.core.entity.manager;

import java.math.BigDecimal;

import lombok.Data;

/** Request to the trading platform's manager to update a symbol's swaps. */
@Data
public class SymbolToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private String symbol;
    private BigDecimal swapLong;
    private BigDecimal swapShort;
}
