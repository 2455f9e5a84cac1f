package com.crm.rely.backend.core.entity.manager;

import lombok.Data;

/** One trading or quote session of a weekday. */
@Data
public class SymbolDateUpdateSessionEntity {
    private Integer sequence;
    private Integer openHour;
    private Integer openMin;
    private Integer closeHour;
    private Integer closeMin;
}
