package com.crm.rely.backend.core.entity.manager;

import java.math.BigDecimal;

import lombok.Data;

/** Request to the trading platform's manager to move balance or credit (deposits, withdrawals, transfers, gifts). */
@Data
public class FinanceBalanceToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private Long login;
    private Integer type;
    private BigDecimal amount;
    private String comment;
    private Float margin;
    private BigDecimal floating;
    private BigDecimal creditLimit;
    private Long order;
}
