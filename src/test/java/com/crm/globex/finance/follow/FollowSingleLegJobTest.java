/*
 * Runs one test body against three jobs that have the same shape: a pending row is sent to the
 * trading platform, and the platform's answer closes it. The Job enum carries each job's table,
 * status column, ticket column and answer route, so the same inserts, reads and fundsAnswer calls
 * work for all three. run starts the job's scheduled method on its controller. row, status and
 * ticket write and read rows through the enum's column names.
 */
package com.crm.globex.finance.follow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.JobTestBase;
import com.crm.globex.controller.FinanceFollowWithdrawController;
import com.crm.globex.controller.FinanceTradeInterestController;
import com.crm.globex.controller.FinanceWithdrawRefundController;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * One pending row per run, sent on MT4|5_TRADE_TRANS_INFO and closed by its callback:
 * withdrawal refunds (scheduleAutomaticRefundWithdraw + callbackAutomaticAmount), follow withdrawals
 * (scheduleAutomaticWithdraw + callbackAutomaticWithdrawAmount), trade interest (scheduleAutomaticTrade +
 * callbackAutomaticTrade).
 */
class FollowSingleLegJobTest extends JobTestBase {

    /**
     * Each constant names its table, status and ticket columns, and the route its answers come on;
     * the route is passed to fundsAnswer and managerError.
     */
    enum Job {
        REFUND("finance_withdraw_refund", "refund_status", "refund_ticket", "TRADE_TRANS_REFUND_INFO"),
        WITHDRAW("finance_follow_withdraw", "withdraw_status", "withdraw_ticket", "TRADE_TRANS_FOLLOW_WITHDRAW_INFO"),
        INTEREST("finance_trade_interest", "trade_status", "ticket", "TRADE_TRANS_INTEREST_INFO");

        final String table, status, ticket, route;

        Job(String table, String status, String ticket, String route) {
            this.table = table;
            this.status = status;
            this.ticket = ticket;
            this.route = route;
        }
    }

    @Autowired
    private FinanceWithdrawRefundController refund;

    @Autowired
    private FinanceFollowWithdrawController withdraw;

    @Autowired
    private FinanceTradeInterestController interest;

    /**
     * Any constant other than REFUND and WITHDRAW runs the interest job, so a new Job needs its
     * own case here.
     */
    private void run(Job job) throws Exception {
        switch (job) {
            case REFUND: refund.scheduleAutomaticRefundWithdraw(); break;
            case WITHDRAW: withdraw.scheduleUpdateTransfer(); break;
            default: interest.scheduleAutomaticTrade();
        }
    }

    /**
     * The serial is the constant name, a dash and n, e.g. REFUND-1. Table and column names come
     * only from the enum; all values are bound parameters.
     */
    private String row(Job job, int n, long login, String platform, String amount, int status, String ticket) {
        // Serials are unique per job and n, so each test picks its own n values to avoid clashing
        // with rows from the other test.
        String serial = job + "-" + n;
        jdbc.update("insert into " + job.table + " (serial, login, platform, amount, " + job.status + ", " + job.ticket
                + ") values (?, ?, ?, ?, ?, ?)", serial, login, platform, amount, status, ticket);
        return serial;
    }

    private Integer status(Job job, String serial) {
        return number(job.table, job.status, serial);
    }

    private String ticket(Job job, String serial) {
        return text(job.table, job.ticket, serial);
    }

    @ParameterizedTest
    @EnumSource(Job.class)
    void sendsEachPendingRowAndClosesItOnTheCallback(Job job) throws Exception {
        clear(job.table);
        mt4(303501, 1000, 0, 1010, 20);
        mt5(303502, 500, 0, 0, 0, -5);
        String mt4 = row(job, 1, 303501, "MT4", "50.00", PEND, null);
        // A negative amount on the MT5 row still completes, so sign alone does not stop sending.
        String mt5 = row(job, 2, 303502, "MT5", "-20.00", PEND, null);
        String unknown = row(job, 3, 303999, "MT4", "10.00", PEND, null);
        // Three runs, one per pending row.
        for (int i = 0; i < 3; i++) {
            run(job);
        }
        await("both rows completed", () -> DONE.equals(status(job, mt4))
                && DONE.equals(status(job, mt5)));
        assertNotNull(ticket(job, mt4));
        assertNotNull(ticket(job, mt5));
        // Each sent row gets its own ticket.
        assertFalse(ticket(job, mt4).equals(ticket(job, mt5)));
        // an account the platform does not know fails at once and is never sent
        assertEquals(FAIL, status(job, unknown));
        assertNull(ticket(job, unknown));
    }

    @ParameterizedTest
    @EnumSource(Job.class)
    void settlesFailedAnswersByCodeAndPlatformOrder(Job job) throws Exception {
        clear(job.table);
        mt4(303501, 1000, 0, 1000, 0);
        mt5(303502, 500, 0, 0, 0, 0);
        // Offsets the deal by ordinal so each parameter run uses its own deal (912340 for REFUND,
        // 912342 for INTEREST). Deleting it first lets reruns insert it again.
        long deal = 912340 + job.ordinal();
        jdbc.update("delete from mt5_deals where deal = ?", deal);
        // These rows start in PROC as if already sent, so only the answers below decide their
        // fate.
        String retried = row(job, 4, 303501, "MT4", "30.00", PROC, null);
        String booked = row(job, 5, 303502, "MT5", "30.00", PROC, null);
        String noFunds = row(job, 6, 303501, "MT4", "-30.00", PROC, null);
        String done = row(job, 7, 303501, "MT4", "30.00", DONE, "555");
        // A platform deal whose comment is the booked row's serial; it is what lets that row
        // complete despite a refusal code.
        jdbc.update("insert into mt5_deals (deal, login, action, time, comment) values (?, 303502, 2, now(), ?)", deal, booked);

        // Code 500 is a plain refusal; only noFunds gets -1000.
        fundsAnswer(500, job.route, done, 303501, "30", 0L);
        fundsAnswer(500, job.route, retried, 303501, "30", 0L);
        fundsAnswer(500, job.route, booked, 303502, "30", 0L);
        fundsAnswer(-1000, job.route, noFunds, 303501, "-30", 0L);
        await("-1000 fails the row", () -> FAIL.equals(status(job, noFunds)));
        assertTrue(managerError(job.route, -1000, noFunds));
        // a completed row ignores a late answer
        assertEquals(DONE, status(job, done));
        assertEquals("555", ticket(job, done));
        assertFalse(managerError(job.route, 500, done));
        // the order the platform booked under the serial completes the row despite the code
        assertEquals(DONE, status(job, booked));
        assertEquals(String.valueOf(deal), ticket(job, booked));
        // otherwise the row goes back to pending, is reported, and the next run sends it again
        assertEquals(PEND, status(job, retried));
        assertTrue(managerError(job.route, 500, retried));
        // One run resends the retried row while the FAIL row stays as it is, so failed rows are
        // not picked up again.
        run(job);
        await("resent row completed", () -> DONE.equals(status(job, retried)));
        assertNotNull(ticket(job, retried));
        assertEquals(FAIL, status(job, noFunds));
    }
}
