/*
 * Lombok data holder for one imported trade row. It carries the row id, serial, login, platform
 * and source, then the order's symbol, cmd, volume, open and close times and prices, sl, tp,
 * commission, profit, taxes and storage, a new order number, a status and the import time.
 */
package com.crm.rely.backend.core.pojo.view;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class RiskImportTradeRecordView {
    private Long id;
    private String serial;
    private Long login;
    private String platform;
    private Integer source;
    private Long order;
    private String symbol;
    private Integer cmd;
    /**
     * Volume, prices and money fields use BigDecimal, so their decimal values are kept exactly
     * rather than rounded to binary floats.
     */
    private BigDecimal volume;
    private Date openTime;
    private BigDecimal openPrice;
    private BigDecimal sl;
    private BigDecimal tp;
    private Date closeTime;
    private BigDecimal closePrice;
    private BigDecimal commission;
    private BigDecimal profit;
    private String comment;
    private BigDecimal taxes;
    private BigDecimal storage;
    private Long newOrder;
    private Integer status;
    private Date importTime;
}
