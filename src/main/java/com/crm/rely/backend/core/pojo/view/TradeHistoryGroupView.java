/*
 * Lombok data holder for a login's profit, commission and storage as Double.
 */
package com.crm.rely.backend.core.pojo.view;

import lombok.Data;

@Data
public class TradeHistoryGroupView {
    private Long login;

    private Double profit;

    private Double commission;

    private Double storage;
}
