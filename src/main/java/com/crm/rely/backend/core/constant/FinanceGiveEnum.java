package com.crm.rely.backend.core.constant;

/**
 * Sources of a deposit give; the code is stored in finance_deposit_give.give_source.
 */
public enum FinanceGiveEnum {
    RISK_CREDIT_RULE(1);

    private final Integer code;

    FinanceGiveEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
