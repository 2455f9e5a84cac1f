/*
 * Checks the single-row and array copy-trade schedules on the same four seeded rows. Each test
 * reads every row's open/close status pair after schedule runs and awaits the asynchronous
 * answers. Both tests end in closesC1, where C1's source ticket closes on MT4 and two more runs
 * must copy its close time and price and then close the copy.
 */
package com.crm.globex.risk.symbol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.crm.globex.controller.RiskCopyTradeArrayController;
import com.crm.globex.controller.RiskCopyTradeController;
import com.crm.globex.service.RiskCopyTradeArrayService;
import com.crm.globex.service.RiskCopyTradeService;
import com.crm.rely.backend.core.entity.manager.callback.ImportTradeCallbackEntity;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Copy trading: scheduleAutomaticOpen, scheduleClose, scheduleAutomaticClose (callbacks callbackImportTradeOpen,
 * callbackImportTradeClose) one row per run; array copy trading: scheduleAutomaticArrayOpen, scheduleArrayClose,
 * scheduleAutomaticArrayClose (callbacks callbackImportTradeArrayOpen, callbackImportTradeArrayClose) all rows per run.
 */
class CopyTradeJobTest extends RiskJobTest {

    /**
     * Column order for every insert in rows(); `order` is backquoted because ORDER is an SQL
     * keyword.
     */
    private static final String COLS = "serial,`order`,to_login,symbol,cmd,volume,open_time,open_price,new_order,open_status";
    private static final Timestamp CLOSED = Timestamp.valueOf("2026-03-02 12:00:00");

    @Autowired
    private RiskCopyTradeController copy;

    @Autowired
    private RiskCopyTradeService copyService;

    @Autowired
    private RiskCopyTradeArrayService arrayService;

    @Autowired
    private RiskCopyTradeArrayController array;

    private String state(String table, String serial) {
        // Joins both status columns. A null column prints as null, so 3/null means opened with no
        // close phase yet.
        return number(table, "open_status", serial) + "/" + number(table, "close_status", serial);
    }

    /** The MT4 platform reports a ticket closed. */
    private void closeOnMt4(long ticket) {
        jdbc.update("insert into mt4_trades (ticket, login, symbol, cmd, close_time, close_price) values (?, 1, 'EURUSD', 0, ?, 1.23456)",
                ticket, CLOSED);
    }

    private void rows(String t) {
        // Both tests write tickets 6001 and 7003 into mt4_trades, so that table is emptied
        // together with the record table.
        clear(t, "mt4_trades");
        insert(t, COLS, "C1", 6001, 9001, "EURUSD", 0, 1, PAST, 1.1, null, PEND);
        // C2 matches C1 but has no to_login, so its open is expected to be refused and its
        // new_order to stay null.
        insert(t, COLS, "C2", 6002, null, "EURUSD", 1, 1, PAST, 1.1, null, PEND);
        // opened earlier; the copy itself is found closed on MT4
        insert(t, COLS, "C3", 6003, 9003, "EURUSD", 0, 1, PAST, 1.1, 7003, DONE);
        // 7003 is C3's new_order, so the ticket closed here is C3's copy; closesC1 expects C3 at
        // 3/3.
        closeOnMt4(7003);
        // due to close, but no copied order to close
        insert(t, COLS + ",close_status", "C4", 6004, 9004, "EURUSD", 0, 1, PAST, 1.1, null, DONE, PEND);
    }

    /** The source order of C1 closes: its copy gets the source's close time and price, then is closed. */
    private void closesC1(String t, Step run) throws Exception {
        assertEquals("3/null", state(t, "C1"));
        closeOnMt4(6001);
        // This run only records the close: close_status becomes 0 and close_time is taken from the
        // source. Sending the close itself needs the next run.
        run.run();
        assertEquals("3/0", state(t, "C1"));
        assertEquals(CLOSED, value(Timestamp.class, "select close_time from " + t + " where serial = 'C1'"));
        run.run();
        await("C1 closed", () -> "3/3".equals(state(t, "C1")));
        assertEquals(1.23456, value(Double.class, "select close_price from " + t + " where serial = 'C1'"));
        assertEquals("3/3", state(t, "C3"));
    }

    @Test
    void copiesOneTradePerRun() throws Exception {
        String t = "risk_copy_trade_record";
        rows(t);
        Step run = copy::schedule;
        run.run();
        await("C1 opened", () -> "3/null".equals(state(t, "C1")));
        assertNotNull(value(Long.class, "select new_order from " + t + " where serial = 'C1'"));
        assertEquals(PEND, number(t, "open_status", "C2"));
        // C4 is due to close but has no new_order. Its close is refused with code 500 and
        // close_status returns to pending.
        assertEquals(500, error("C4", "close_status", t, PEND).getErrorCode());
        run.run();
        // no login: refused, back to pending
        assertEquals("TRADE_TRANS_INFO", error("C2", "open_status", t, PEND).getType());
        assertNull(value(Long.class, "select new_order from " + t + " where serial = 'C2'"));
        closesC1(t, run);
    }

    @Test
    void copiesArrayTradesAllPerRun() throws Exception {
        String t = "risk_copy_trade_array_record";
        rows(t);
        Step run = array::schedule;
        run.run();
        await("C1 opened", () -> "3/null".equals(state(t, "C1")));
        // After a single run every row is settled: C2 and C4 are refused and C3 is already 3/3.
        assertEquals("TRADE_TRANS_INFO", error("C2", "open_status", t, PEND).getType());
        assertEquals(500, error("C4", "close_status", t, PEND).getErrorCode());
        assertEquals("3/3", state(t, "C3"));
        closesC1(t, run);
    }

    /** An answer without data names no row: it is only logged. */
    @Test
    void answersWithoutDataAreOnlyLogged() throws Exception {
        // Arrays.asList keeps the null element, so each callback gets both null and a data-less
        // answer; the test passes if none throws.
        for (ImportTradeCallbackEntity answer : Arrays.asList(null, noData(ImportTradeCallbackEntity.class))) {
            copyService.callbackImportTradeOpen(answer);
            copyService.callbackImportTradeClose(answer);
            arrayService.callbackImportTradeArrayOpen(answer);
            arrayService.callbackImportTradeArrayClose(answer);
        }
    }
}
