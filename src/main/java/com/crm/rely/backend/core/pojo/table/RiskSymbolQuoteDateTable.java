/*
 * Maps the risk_symbol_quote_date table; each row pairs a symbol with a quoteDateStatus code and a
 * serial, with the id assigned by the database on insert.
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
@Table(name = "risk_symbol_quote_date")
public class RiskSymbolQuoteDateTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String serial;
    private String symbol;
    private Integer quoteDateStatus;
}
