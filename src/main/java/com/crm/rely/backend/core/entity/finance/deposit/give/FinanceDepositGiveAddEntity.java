/*
 * Holds what is needed to add a deposit gift: the customer and login it goes to, a name, type,
 * amount, credit limit, currency and content, and a FinanceGiveEnum value naming its source.
 */
package com.crm.rely.backend.core.entity.finance.deposit.give;

import com.crm.rely.backend.core.constant.FinanceGiveEnum;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class FinanceDepositGiveAddEntity {
    private Long customId;

    private Long login;

    private String name;

    private Integer type;

    private BigDecimal amount;

    private BigDecimal creditLimit;

    private String currency;

    private String giveContent;

    private FinanceGiveEnum giveSource;
}
