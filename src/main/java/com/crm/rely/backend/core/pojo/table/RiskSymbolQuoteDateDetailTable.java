/*
 * Maps the risk_symbol_quote_date_detail table; each row holds a type, week and sequence for a
 * symbolId plus open and close times split into hour and minute Integers.
 */
package com.crm.rely.backend.core.pojo.table;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "risk_symbol_quote_date_detail")
public class RiskSymbolQuoteDateDetailTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long symbolId;
    private Integer type;
    private Integer week;
    private Integer sequence;
    /**
     * A time such as 9:30 is stored as openHour 9 and openMin 30.
     */
    private Integer openHour;
    private Integer openMin;
    private Integer closeHour;
    private Integer closeMin;
}
