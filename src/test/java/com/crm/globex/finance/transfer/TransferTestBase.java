package com.crm.globex.finance.transfer;

import com.crm.globex.JobTestBase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** The rows, accounts and settings shared by the transfer job tests. */
abstract class TransferTestBase extends JobTestBase {

    /** The rows of all jobs that these controllers run (FinanceBalanceController also runs FinanceBalanceService's). */
    @BeforeEach
    @AfterEach
    void clearRows() {
        clear("finance_custom_transfer", "finance_balance", "finance_agent_transfer", "merchant_transfer",
                "finance_deposit_give", "agent_balance_transfer", "finance_deposit", "finance_withdraw", "finance_transfer");
    }

    @BeforeEach
    void clearAccounts() throws Exception {
        clear("finance_rate", "mt4_users", "mt4_trades", "mt5_users", "mt5_accounts", "mt5_deals", "custom_login",
                "custom_info", "custom_login_operate_record", "sys_email_template");
        template("CUSTOM_FINANCE_TRANSFER_NOTICE_NAME_EN", "Transfer to V_DEPOSIT_LOGIN_V", "V_DEPOSIT_AMOUNT_V");
        config("AUTOMATIC_TRANSFER_CONFIG", "1");
    }
}
