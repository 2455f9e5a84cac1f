/*
 * Sends one symbol's whole week of sessions to the manager in fourteen separate lists. Seven lists
 * hold trade sessions and seven hold quote sessions, and every entry is a
 * SymbolDateUpdateSessionEntity with a sequence plus an open and a close hour and minute. Each
 * weekday has its own named field rather than an indexed collection, so code must pick the field
 * by its digit. SymbolDateUpdateCallbackEntity returns this same type.
 */
package com.crm.rely.backend.core.entity.manager;

import java.util.List;

import lombok.Data;

/** Request to the trading platform's manager to set a symbol's trade sessions (conSessionsN) and quote sessions (conQuoteSessionsN), N = weekday 0..6. */
@Data
public class SymbolDateUpdateToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private String symbol;
    /**
     * Trade session lists, one for each weekday digit 0 to 6; each entry carries its own sequence
     * number.
     */
    private List<SymbolDateUpdateSessionEntity> conSessions0;
    private List<SymbolDateUpdateSessionEntity> conSessions1;
    private List<SymbolDateUpdateSessionEntity> conSessions2;
    private List<SymbolDateUpdateSessionEntity> conSessions3;
    private List<SymbolDateUpdateSessionEntity> conSessions4;
    private List<SymbolDateUpdateSessionEntity> conSessions5;
    private List<SymbolDateUpdateSessionEntity> conSessions6;
    /**
     * Quote session lists, laid out the same way as the trade session lists above.
     */
    private List<SymbolDateUpdateSessionEntity> conQuoteSessions0;
    private List<SymbolDateUpdateSessionEntity> conQuoteSessions1;
    private List<SymbolDateUpdateSessionEntity> conQuoteSessions2;
    private List<SymbolDateUpdateSessionEntity> conQuoteSessions3;
    private List<SymbolDateUpdateSessionEntity> conQuoteSessions4;
    private List<SymbolDateUpdateSessionEntity> conQuoteSessions5;
    private List<SymbolDateUpdateSessionEntity> conQuoteSessions6;
}
