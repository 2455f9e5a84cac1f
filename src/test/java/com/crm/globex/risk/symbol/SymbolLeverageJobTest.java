/*
 * Checks the symbol-leverage schedule over two runs and the GTC-pending start schedule over one.
 * The results are read from each row's status columns and from the manager errors of refused rows.
 * A leverage start phase sends risk_leverage under the serial with _start once start_time is due.
 * An end phase sends normal_leverage under the serial with _end once end_time is due. A refused
 * phase returns to pending.
 */
package com.crm.globex.risk.symbol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.controller.RiskSymbolGtcPendingController;
import com.crm.globex.controller.RiskSymbolLeverageController;
import com.crm.rely.backend.core.entity.manager.ErrorManager;
import com.crm.globex.service.RiskSymbolGtcPendingService;
import com.crm.globex.service.RiskSymbolLeverageService;
import com.crm.rely.backend.core.entity.manager.callback.SymbolGtcPendingUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.SymbolLeverageUpdateCallbackEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Symbol leverage (scheduleSymbolLeverageStart, scheduleSymbolLeverageEnd, callbackSymbolLeverageUpdate)
 * and GTC pending (scheduleSymbolGtcPendingStart, callbackSymbolGtcPendingUpdate). */
class SymbolLeverageJobTest extends RiskJobTest {

    private static final String L = "risk_symbol_leverage";
    private static final String G = "risk_symbol_gtc_pending";

    @Autowired
    private RiskSymbolLeverageController leverage;

    @Autowired
    private RiskSymbolLeverageService leverageService;

    @Autowired
    private RiskSymbolGtcPendingService gtcPendingService;

    @Autowired
    private RiskSymbolGtcPendingController gtcPending;

    private String phases(String serial) {
        // Reads as start/end, e.g. 3/0 after the start phase succeeded and before the end phase.
        return number(L, "start_status", serial) + "/" + number(L, "end_status", serial);
    }

    @Test
    void raisesThenRestoresLeverage() throws Exception {
        clear(L);
        String cols = "serial,platform,symbol,risk_leverage,normal_leverage,start_time,end_time,start_status,end_status";
        // L1 has both times past, L2 only its start, and L3 neither; L4 lacks a symbol and L5
        // already has its start done.
        insert(L, cols, "L1", "MT4", "EURUSD", 50, 100, PAST, PAST, PEND, PEND);
        insert(L, cols, "L2", "MT5", "XAUUSD", 20, 200, PAST, FUTURE, PEND, PEND);
        insert(L, cols, "L3", "MT4", "GBPUSD", 10, 100, FUTURE, FUTURE, PEND, PEND);
        insert(L, cols, "L4", "MT4", null, 30, 300, PAST, PAST, PEND, PEND);
        insert(L, cols, "L5", null, null, 40, 400, PAST, PAST, DONE, PEND);

        leverage.scheduleSymbolLeverage();
        // After one run L1 shows only its start done, although its end_time is past too.
        await("starts done", () -> "3/0".equals(phases("L1")) && "3/0".equals(phases("L2")));
        // the start of L4 carries the risk leverage and is refused (no symbol)
        ErrorManager start = error("L4", "start_status", L, PEND);
        assertEquals(500, start.getErrorCode());
        assertTrue(start.getContent().contains("\"serial\":\"L4_start\""), start.getContent());
        assertTrue(start.getContent().contains("\"leverage\":30"), start.getContent());
        // the end of L5 (start done by hand, no platform: MT4 queue) carries the normal leverage
        ErrorManager end = error("L5", "end_status", L, PEND);
        assertTrue(end.getContent().contains("\"serial\":\"L5_end\""), end.getContent());
        assertTrue(end.getContent().contains("\"leverage\":400"), end.getContent());
        // L5's start status stays as seeded; only its end phase was sent and refused.
        assertEquals("3/0", phases("L5"));

        leverage.scheduleSymbolLeverage();
        // The second run sends L1's end, while L2's end_time is still ahead and L3 has not
        // started.
        await("L1 restored", () -> "3/3".equals(phases("L1")));
        assertEquals("3/0", phases("L2"));
        assertEquals("0/0", phases("L3"));
    }

    @Test
    void opensGtcPendingWhenDue() throws Exception {
        clear(G);
        String cols = "serial,platform,symbol,start_time,gtc_pending_status";
        insert(G, cols, "G1", "MT4", "EURUSD", PAST, PEND);
        insert(G, cols, "G2", "MT5", "XAUUSD", PAST, PEND);
        insert(G, cols, "G3", "MT4", "GBPUSD", FUTURE, PEND);
        // G4 has no symbol and is refused. G5's platform MT6 gets no answer, so it stays at PROC.
        insert(G, cols, "G4", "MT5", null, PAST, PEND);
        insert(G, cols, "G5", "MT6", "USDJPY", PAST, PEND);

        // One call starts every due row; G3's future start_time keeps it pending.
        gtcPending.scheduleSymbolGtcPendingStart();
        await("due rows done", () -> DONE.equals(number(G, "gtc_pending_status", "G1"))
                && DONE.equals(number(G, "gtc_pending_status", "G2")));
        ErrorManager error = error("G4", "gtc_pending_status", G, PEND);
        assertEquals("SYMBOL_GTC_PENDING", error.getType());
        assertEquals("MT5", error.getPlatform());
        assertEquals(PEND, number(G, "gtc_pending_status", "G3"));
        assertEquals(PROC, number(G, "gtc_pending_status", "G5"));
    }

    /** An answer without data names no row: it is only logged. */
    @Test
    void answersWithoutDataAreOnlyLogged() throws Exception {
        // Null and data-less answers go to both callbacks; the test passes if none throws.
        leverageService.callbackSymbolLeverageUpdate(null);
        leverageService.callbackSymbolLeverageUpdate(noData(SymbolLeverageUpdateCallbackEntity.class));
        gtcPendingService.callbackSymbolGtcPendingUpdate(null);
        gtcPendingService.callbackSymbolGtcPendingUpdate(noData(SymbolGtcPendingUpdateCallbackEntity.class));
    }
}
