package com.crm.rely.backend.core.entity.manager;

import lombok.Data;

/** One symbol's leverage within a group leverage request. */
@Data
public class GroupLeverageUpdateSymbol {
    private String symbol;
    private Integer leverage;
    private Integer riskLeverage;
    private Integer normalLeverage;
}
