/*
 * Lombok data holder for a login's deposit and withdrawal totals as Double.
 */
package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

@Data
public class TradeDwGroupView {
    private Long login;

    private Double deposit;

    private Double withdrawal;
}
