/*
 * Starts pending GTC symbol processing every 30 seconds, catching and printing any exception so
 * that the method itself never throws.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskSymbolGtcPendingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/symbol/gtc/pending")
public class RiskSymbolGtcPendingController {

    @Autowired
    private RiskSymbolGtcPendingService riskSymbolGtcPendingService;

    /**
     * 1000 * 30 is 30 000 ms between the end of one run and the start of the next.
     */
    @Scheduled(fixedDelay = 1000 * 30)
    public void scheduleSymbolGtcPendingStart() throws Exception {
        try {
            riskSymbolGtcPendingService.scheduleSymbolGtcPendingStart();
        } catch (Exception ex) {
            // The exception is printed and swallowed, and the next run happens after the normal
            // delay.
            ex.printStackTrace();
        }
    }
}
