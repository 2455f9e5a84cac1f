/*
 * Maps the risk_symbol_record table; each row records swapLong and swapShort BigDecimal values for
 * a symbol on a platform, with a source code, an adjustTime and a status.
 */
package com.crm.rely.backend.core.pojo.table;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "risk_symbol_record")
public class RiskSymbolRecordTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String serial;
    private String platform;
    private Integer source;
    private String symbol;
    /**
     * No precision or scale is set, so these columns take the provider's default BigDecimal
     * mapping.
     */
    private BigDecimal swapLong;
    private BigDecimal swapShort;
    private Date adjustTime;
    private Integer status;
}
