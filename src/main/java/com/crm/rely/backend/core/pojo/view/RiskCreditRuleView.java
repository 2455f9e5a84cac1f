/*
 * Lombok data holder for a ratio and a credit limit, both BigDecimal.
 */
package com.crm.rely.backend.core.pojo.view;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class RiskCreditRuleView {
    private BigDecimal ratio;
    private BigDecimal creditLimit;
}
