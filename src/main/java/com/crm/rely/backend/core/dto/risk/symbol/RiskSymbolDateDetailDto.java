/*
 * Holds week, sequence, and open and close times split into hour and minute.
 */
package com.crm.rely.backend.core.dto.risk.symbol;

import lombok.Data;

@Data
public class RiskSymbolDateDetailDto {
    private Integer week;
    private Integer sequence;
    private Integer openHour;
    private Integer openMin;
    private Integer closeHour;
    private Integer closeMin;
}
