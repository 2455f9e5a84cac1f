/*
 * Same fields as the symbol date detail plus a type code, with open and close times split into
 * hour and minute.
 */
package com.crm.rely.backend.core.dto.risk.symbol.qutoe.date.detail;

import lombok.Data;

@Data
public class RiskSymbolQuoteDateDetailDto {
    private Integer type;
    private Integer week;
    private Integer sequence;
    private Integer openHour;
    private Integer openMin;
    private Integer closeHour;
    private Integer closeMin;
}
