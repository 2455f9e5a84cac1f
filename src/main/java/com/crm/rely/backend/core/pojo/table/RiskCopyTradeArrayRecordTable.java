/*
 * Maps the risk_copy_trade_array_record table with exactly the fields of RiskCopyTradeRecordTable,
 * each row holding a trade's order, symbol, cmd, volume, open and close times and prices, charges
 * and profit, plus toLogin, newOrder and open and close status codes.
 */
package com.crm.rely.backend.core.pojo.table;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "risk_copy_trade_array_record")
public class RiskCopyTradeArrayRecordTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String serial;
    private Long order;
    private Long toLogin;
    private String symbol;
    private Integer cmd;
    private BigDecimal volume;
    private Date openTime;
    /**
     * Precision 19 and scale 5 keep five digits after the point and fourteen before it, so 1.23456
     * fits exactly while 1.234567 does not; the three other annotated columns below use the same
     * settings.
     */
    @Column(precision = 19, scale = 5)
    private BigDecimal openPrice;
    @Column(precision = 19, scale = 5)
    private BigDecimal sl;
    @Column(precision = 19, scale = 5)
    private BigDecimal tp;
    private Date closeTime;
    @Column(precision = 19, scale = 5)
    private BigDecimal closePrice;
    private BigDecimal commission;
    private BigDecimal profit;
    private BigDecimal taxes;
    private BigDecimal storage;
    private Long newOrder;
    private Integer openStatus;
    private Integer closeStatus;
}
