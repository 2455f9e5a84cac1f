/*
 * Maps the finance_rate table, one rate per row described by its currency, transformCurrency and
 * type columns; the entity declares no unique constraint, so two rows with the same pair and type
 * are not rejected here.
 */
package com.crm.rely.backend.core.pojo.table;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Rate that converts currency into transformCurrency; type 0 serves positive amounts, 1 the others.
 */
@Data
@Entity
@Table(name = "finance_rate")
public class FinanceRateTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Integer type;

    private String currency;

    private String transformCurrency;

    /**
     * BigDecimal keeps the rate's decimal digits exactly, with no binary rounding.
     */
    private BigDecimal rate;
}
