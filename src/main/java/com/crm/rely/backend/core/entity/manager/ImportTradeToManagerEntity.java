/*
 * Describes one trade for the manager to import: order and newOrder, login, symbol, cmd and
 * volume, open and close times and prices, and the commission, profit, taxes and storage amounts
 * as BigDecimal. ImportTradeCallbackEntity carries this same type back as its data.
 */
package com.crm.rely.backend.core.entity.manager;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/** Request to the trading platform's manager to import (open or close) a trade. */
@Data
public class ImportTradeToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private Long order;
    private Long newOrder;
    private Long login;
    private String symbol;
    private Integer cmd;
    private BigDecimal volume;
    private Date openTime;
    private BigDecimal openPrice;
    private BigDecimal sl;
    private BigDecimal tp;
    private Date closeTime;
    private BigDecimal closePrice;
    private BigDecimal commission;
    private BigDecimal profit;
    private BigDecimal taxes;
    private BigDecimal storage;
    private String comment;
}
