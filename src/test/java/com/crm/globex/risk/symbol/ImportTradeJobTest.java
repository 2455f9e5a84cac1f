/*
 * Seeds four import records, runs scheduleImportTrade once and checks the result per row. I1 and
 * I2 are due and get different new orders, and a future import_time keeps I3 pending. I4 has no
 * login, so its request is refused, and that request shows what was sent, including the open time
 * shifted by IMPORT_TRADE_TIME hours.
 */
package com.crm.globex.risk.symbol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.crm.globex.controller.RiskImportTradeRecordController;
import com.crm.rely.backend.core.entity.manager.ErrorManager;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** scheduleImportTrade (IMPORT_TRADE_TIME), closed by IMPORT_TRSDE_CALLBACK and DEMO_IMPORT_TRSDE_CALLBACK. */
class ImportTradeJobTest extends RiskJobTest {

    private static final String T = "risk_import_trade_record";
    /**
     * Sixteen columns; each insert in the test passes one value per column, in this order.
     */
    private static final String COLS = "serial,login,platform,source,`order`,symbol,cmd,volume,open_time,open_price,"
            + "close_time,close_price,profit,comment,import_time,status";
    /**
     * A whole-second time, so the shifted openTime can be checked to the millisecond.
     */
    private static final Timestamp OPEN = Timestamp.valueOf("2026-03-02 10:00:00");

    @Autowired
    private RiskImportTradeRecordController controller;

    private Integer status(String serial) {
        return number(T, "status", serial);
    }

    private Long newOrder(String serial) {
        return value(Long.class, "select new_order from " + T + " where serial = ?", serial);
    }

    @Test
    void importsDueTradesLiveAndDemo() throws Exception {
        clear(T);
        config("IMPORT_TRADE_TIME", "2");
        // I1's import_time is null, yet it is expected to end done, so a missing import time
        // counts as due.
        insert(T, COLS, "I1", 7001, "MT4", 1, 5001, "EURUSD", 0, 1, OPEN, 1.1, null, 0, 0, "c1", null, PEND);
        insert(T, COLS, "I2", 7002, "MT5", 2, 5002, "XAUUSD", 1, 0.5, OPEN, 2300, OPEN, 2310, -5, "c2", PAST, PEND);
        insert(T, COLS, "I3", 7003, "MT4", 1, 5003, "GBPUSD", 0, 1, OPEN, 1.3, null, 0, 0, "c3", FUTURE, PEND);
        insert(T, COLS, "I4", null, "MT4", 1, 5004, "USDJPY", 0, 1, OPEN, 150, null, 0, 0, "c4", null, PEND);

        controller.scheduleImportTrade();
        await("live and demo imported", () -> DONE.equals(status("I1")) && DONE.equals(status("I2")));
        assertNotEquals(newOrder("I1"), newOrder("I2"));
        // the row is written back whole
        assertEquals("c2", value(String.class, "select comment from " + T + " where serial = 'I2'"));
        // import_time is written back unchanged rather than cleared.
        assertEquals(PAST, value(Timestamp.class, "select import_time from " + T + " where serial = 'I2'"));
        assertEquals(PEND, status("I3"));
        // no login: refused, back to pending; its times were moved by IMPORT_TRADE_TIME hours
        ErrorManager error = error("I4", "status", T, PEND);
        assertEquals("USER_RECORD_CREATE", error.getType());
        JSONObject sent = JSON.parseObject(error.getContent());
        // 2 hours is 7,200,000 ms, so an open time of 10:00 is sent as 12:00.
        assertEquals(OPEN.getTime() + 2 * 3_600_000L, sent.getDate("openTime").getTime());
        // close_time was null, so no shifted closeTime is sent.
        assertNull(sent.get("closeTime"));
        assertNull(newOrder("I4"));
    }
}
