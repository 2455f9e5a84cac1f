/*
 * Maps the risk_group_leverage_rule table; each row gives a symbol a riskLeverage and a
 * normalLeverage under a groupLeverageId.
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
@Table(name = "risk_group_leverage_rule")
public class RiskGroupLeverageRuleTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * A plain Long column with no JPA relationship, so nothing loads or cascades the row it refers
     * to.
     */
    private Long groupLeverageId;
    private String symbol;
    private Integer riskLeverage;
    private Integer normalLeverage;
}
