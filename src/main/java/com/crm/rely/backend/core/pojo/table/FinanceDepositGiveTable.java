/*
 * Maps the finance_deposit_give table; each row records an amount given to a login, with owner
 * ids, name and loginType, a creditLimit, the give source and content, a note, and the deposit
 * status and ticket.
 */
package com.crm.rely.backend.core.pojo.table;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "finance_deposit_give")
public class FinanceDepositGiveTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String serial;

    private Long customId;

    private Long cId;

    private Long agentId;

    private Long login;

    private String name;

    private String platform;

    private Long loginType;

    private Integer type;

    private BigDecimal amount;

    private BigDecimal creditLimit;

    private BigDecimal depositAmount;

    /**
     * currency and depositCurrency are separate columns, so amount and depositAmount may be held
     * in different currencies.
     */
    private String currency;

    private String depositCurrency;

    private Integer giveSource;

    private String giveContent;

    private String note;

    private Integer depositStatus;

    private String depositTicket;
}
