/*
 * Checks the quote-session and trade-session schedules, which turn each parent row's detail rows
 * into per-day session arrays. Each row then ends done, failed, or refused and back to pending.
 * Rows with a symbol and usable detail end done. Rows with no detail, or with detail only on type
 * 2, week 7 or week 9, end failed. A row without a symbol is refused, which exposes its request;
 * day() renders one day's array from that request as compact text.
 */
package com.crm.globex.risk.symbol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crm.globex.controller.RiskSymbolQuoteDateController;
import com.crm.globex.controller.RiskSymbolTraderDateController;
import com.crm.globex.service.RiskSymbolTraderDateService;
import com.crm.rely.backend.core.entity.manager.callback.SymbolDateUpdateCallbackEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Quote sessions (scheduleSymbolQuoteDateStart, callbackSymbolQuoteDateUpdate) and trade sessions
 * (scheduleSymbolTraderDateStart, callbackSymbolTraderDateUpdate) of symbols. */
class SymbolDateJobTest extends RiskJobTest {

    private static final String Q = "risk_symbol_quote_date";
    private static final String QD = "risk_symbol_quote_date_detail";
    /**
     * Detail values follow this order: parent id, type, week, sequence, then open and close hour
     * and minute. The trade detail table has no type column.
     */
    private static final String QD_COLS = "symbol_id,type,week,sequence,open_hour,open_min,close_hour,close_min";
    private static final String T = "risk_symbol_trader_date";
    private static final String TD = "risk_symbol_trader_date_detail";
    private static final String TD_COLS = "symbol_id,week,sequence,open_hour,open_min,close_hour,close_min";

    @Autowired
    private RiskSymbolQuoteDateController quoteDate;

    @Autowired
    private RiskSymbolTraderDateService traderDateService;

    @Autowired
    private RiskSymbolTraderDateController traderDate;

    /** "sequence:open-close" of each session of a day in the request sent. */
    private static String day(JSONObject request, String key) {
        StringBuilder out = new StringBuilder();
        for (Object o : request.getJSONArray(key)) {
            JSONObject s = (JSONObject) o;
            // Hour and minute are zero-padded, so sequence 1 from 9:30 to 18:00 prints as
            // 1:0930-1800. Sessions keep the array's order, so the expected strings also check
            // that real sessions come before padding.
            out.append(String.format("%d:%02d%02d-%02d%02d ", s.getInteger("sequence"), s.getInteger("openHour"),
                    s.getInteger("openMin"), s.getInteger("closeHour"), s.getInteger("closeMin")));
        }
        // trim drops the space left after the last session.
        return out.toString().trim();
    }

    private Integer quote(String serial) {
        return number(Q, "quote_date_status", serial);
    }

    @Test
    void sendsQuoteSessions() throws Exception {
        clear(Q, QD);
        String cols = "serial,symbol,quote_date_status";
        // insert returns the new row's id, used below as the symbol_id of its details.
        long q1 = insert(Q, cols, "Q1", "EURUSD", PEND);
        long q2 = insert(Q, cols, "Q2", "XAUUSD", PEND);
        long q3 = insert(Q, cols, "Q3", "GBPUSD", PEND);
        long q4 = insert(Q, cols, "Q4", "USDJPY", PEND);
        long q5 = insert(Q, cols, "Q5", null, PEND);
        insert(Q, cols, "Q6", "AUDUSD", PEND);
        // a sequence out of 0-2 is dropped; the rows after it still count
        insert(QD, QD_COLS, q2, 0, 1, 3, 1, 0, 2, 0);
        insert(QD, QD_COLS, q1, 0, 1, 0, 8, 0, 12, 0);
        insert(QD, QD_COLS, q1, 1, 1, 1, 13, 30, 17, 0);
        insert(QD, QD_COLS, q2, 1, 6, 0, 0, 0, 23, 59);
        // Q3's only detail has type 2 and Q4's only detail is on week 7; both rows end failed, as
        // does Q6 with no detail.
        insert(QD, QD_COLS, q3, 2, 1, 0, 1, 0, 2, 0);
        insert(QD, QD_COLS, q4, 0, 7, 0, 1, 0, 2, 0);
        insert(QD, QD_COLS, q5, 0, 2, 1, 9, 30, 18, 0);
        // Q5's type 1 detail has a null sequence, which the request carries as sequence 0 in
        // conQuoteSessions2.
        insert(QD, QD_COLS, q5, 1, 2, null, 9, 0, 18, 30);

        quoteDate.scheduleSymbolQuoteDate();
        await("Q1 and Q2 done", () -> DONE.equals(quote("Q1")) && DONE.equals(quote("Q2")));
        assertEquals(FAIL, quote("Q3"));
        assertEquals(FAIL, quote("Q4"));
        assertEquals(FAIL, quote("Q6"));
        // Q5 has no symbol: refused, back to pending; every day is padded to sequences 0-2
        JSONObject sent = JSON.parseObject(error("Q5", "quote_date_status", Q, PEND).getContent());
        // Type 0 detail goes to conSessions and type 1 to conQuoteSessions, each suffixed by the
        // week. The given sequence comes first and the missing ones follow in order.
        assertEquals("1:0930-1800 0:0000-0000 2:0000-0000", day(sent, "conSessions2"));
        assertEquals("0:0900-1830 1:0000-0000 2:0000-0000", day(sent, "conQuoteSessions2"));
        assertEquals("0:0000-0000 1:0000-0000 2:0000-0000", day(sent, "conSessions6"));
    }

    @Test
    void sendsTradeSessions() throws Exception {
        clear(T, TD);
        String cols = "serial,symbol,trader_date_status";
        long t1 = insert(T, cols, "T1", "EURUSD", PEND);
        insert(T, cols, "T2", "XAUUSD", PEND);
        long t3 = insert(T, cols, "T3", "GBPUSD", PEND);
        long t4 = insert(T, cols, "T4", null, PEND);
        insert(TD, TD_COLS, t1, 1, 0, 8, 0, 12, 0);
        insert(TD, TD_COLS, t1, 1, 1, 13, 0, 22, 0);
        // T3's only detail is on week 9 and T2 has none; both end failed.
        insert(TD, TD_COLS, t3, 9, 0, 1, 0, 2, 0);
        // T4's sequence 5 detail is dropped, leaving only the sequence 2 session ahead of the
        // padding.
        insert(TD, TD_COLS, t4, 3, 5, 1, 0, 2, 0);
        insert(TD, TD_COLS, t4, 3, 2, 10, 0, 11, 15);

        traderDate.scheduleSymbolTraderDate();
        await("T1 done", () -> DONE.equals(number(T, "trader_date_status", "T1")));
        assertEquals(FAIL, number(T, "trader_date_status", "T2"));
        assertEquals(FAIL, number(T, "trader_date_status", "T3"));
        JSONObject sent = JSON.parseObject(error("T4", "trader_date_status", T, PEND).getContent());
        assertEquals("2:1000-1115 0:0000-0000 1:0000-0000", day(sent, "conSessions3"));
    }

    /** An answer without data names no row: it is only logged. */
    @Test
    void answersWithoutDataAreOnlyLogged() throws Exception {
        traderDateService.callbackSymbolTraderDateUpdate(null);
        traderDateService.callbackSymbolTraderDateUpdate(noData(SymbolDateUpdateCallbackEntity.class));
    }
}
