/*
 * Runs group leverage work each minute in three steps: sending email, starting, and ending. Each
 * step is wrapped so that an exception in one still lets the others run in the same pass.
 */
package com.crm.globex.controller;

import com.crm.globex.service.RiskGroupLeverageService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/risk/group/leverage")
public class RiskGroupLeverageController {

    @Autowired
    private RiskGroupLeverageService riskGroupLeverageService;

    /**
     * 1000 * 60 is 60 000 ms between the end of one run and the start of the next.
     */
    @Scheduled(fixedDelay = 1000 * 60)
    public void scheduleGroupLeverageSendEmail() throws Exception {
        try {
            riskGroupLeverageService.scheduleGroupLeverageSendEmail();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Start is attempted after the email step, whether or not the email step threw.
            riskGroupLeverageService.scheduleGroupLeverageStart();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // End runs last in every pass.
            riskGroupLeverageService.scheduleGroupLeverageEnd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
