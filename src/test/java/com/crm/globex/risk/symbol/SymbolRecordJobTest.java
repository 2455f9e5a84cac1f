package com.crm.globex.risk.symbol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.controller.RiskSymbolRecordController;
import com.crm.rely.backend.core.entity.manager.ErrorManager;
import com.crm.globex.service.RiskSymbolRecordService;
import com.crm.rely.backend.core.entity.manager.callback.SymbolCallbackEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** scheduleSymbol, closed by UPDATE_SYMBOL_CALLBACK and DEMO_UPDATE_SYMBOL_CALLBACK. */
class SymbolRecordJobTest extends RiskJobTest {

    private static final String T = "risk_symbol_record";
    private static final String COLS = "serial,platform,source,symbol,swap_long,swap_short,adjust_time,status";

    @Autowired
    private RiskSymbolRecordController controller;

    @Autowired
    private RiskSymbolRecordService service;

    private Integer status(String serial) {
        return number(T, "status", serial);
    }

    @Test
    void sendsDueSwapsLiveAndDemo() throws Exception {
        clear(T);
        insert(T, COLS, "S1", "MT4", 1, "EURUSD", 1.5, -2.25, PAST, PEND);
        insert(T, COLS, "S2", "MT5", 2, "XAUUSD", -3, 0.5, PAST, PEND);
        insert(T, COLS, "S3", "MT4", 1, "GBPUSD", 1, 1, FUTURE, PEND);
        insert(T, COLS, "S4", "MT4", null, null, 0.75, 0, PAST, PEND);
        insert(T, COLS, "S5", "MT6", 1, "USDJPY", 1, 1, PAST, PEND);

        controller.scheduleSymbol();
        await("live and demo rows done", () -> DONE.equals(status("S1")) && DONE.equals(status("S2")));
        // no symbol: the manager refuses it and the row goes back to pending
        ErrorManager error = error("S4", "status", T, PEND);
        assertEquals(500, error.getErrorCode());
        assertEquals("SYMBOL_UPDATE", error.getType());
        assertEquals("MT4", error.getPlatform());
        // a row without source goes the demo way, with its swaps
        assertTrue(error.getContent().contains("\"routeType\":\"DEMO_SYMBOL_UPDATE\""), error.getContent());
        assertTrue(error.getContent().contains("\"swapLong\":0.75"), error.getContent());
        assertEquals(PEND, status("S3"));
        // no queue for an unknown platform: nothing is sent, the row stays processing
        assertEquals(PROC, status("S5"));
    }

    /** An answer without data names no row: it is only logged. */
    @Test
    void answersWithoutDataAreOnlyLogged() throws Exception {
        service.callbackSymbol(null);
        service.callbackSymbol(noData(SymbolCallbackEntity.class));
    }
}
