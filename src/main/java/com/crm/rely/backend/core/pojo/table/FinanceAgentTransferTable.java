/*
 * Maps the finance_agent_transfer table; one row holds both legs of a transfer, a withdraw side
 * and a deposit side, each with its own custom ids, login, platform, amount, status and ticket,
 * next to shared approval fields.
 */
package com.crm.rely.backend.core.pojo.table;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "finance_agent_transfer")
public class FinanceAgentTransferTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String serial;

    private Long depositCustomId;

    private Long depositCId;

    private Long depositLogin;

    private String depositPlatform;

    private Long withdrawCustomId;

    private Long withdrawCId;

    private Long withdrawLogin;

    private String withdrawPlatform;

    /**
     * Three separate BigDecimal columns, so amount, depositAmount and withdrawAmount are stored
     * independently and nothing in the entity keeps them equal.
     */
    private BigDecimal amount;

    private BigDecimal depositAmount;

    private BigDecimal withdrawAmount;

    private Integer status;

    private Integer operationType;

    private Integer depositStatus;

    private Integer withdrawStatus;

    private String depositTicket;

    private String withdrawTicket;

    private Long approveUser;

    private Date approveTime;

    private String approveDesc;

    private Integer activityGive;

    private Integer activityTwoPercentGive;

    private Date addTime;
}
