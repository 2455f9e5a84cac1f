/*
 * Per-login totals of deposit, withdrawal and profit, held as Double values.
 */
package com.crm.rely.backend.core.entity.custom.login;

import lombok.Data;

@Data
public class CustomLoginTradeEntity {
    private Long login;
    private Double deposit;
    private Double withdrawal;
    private Double profit;
}
