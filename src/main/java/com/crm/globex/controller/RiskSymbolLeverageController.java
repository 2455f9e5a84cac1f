/*
 * Runs the symbol leverage start step and then the end step once a minute. Each step is in its own
 * try block, so a failed start still lets the end step run.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskSymbolLeverageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/symbol/leverage")
public class RiskSymbolLeverageController {

    @Autowired
    private RiskSymbolLeverageService riskSymbolLeverageService;

    /**
     * The delay is 60 000 ms after each run ends, and start always comes before end within a run.
     */
    @Scheduled(fixedDelay = 1000 * 60)
    public void scheduleSymbolLeverage() throws Exception {
        try {
            riskSymbolLeverageService.scheduleSymbolLeverageStart();
        } catch (Exception ex) {
            // Swallowed so that scheduleSymbolLeverageEnd below is still called.
            ex.printStackTrace();
        }

        try {
            riskSymbolLeverageService.scheduleSymbolLeverageEnd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
