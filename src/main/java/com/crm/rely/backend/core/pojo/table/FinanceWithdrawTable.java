/*
 * Maps the finance_withdraw table; one row carries a withdrawal's login, platform and server,
 * amount and withdrawAmount, pay type and channel name, approval fields, and five separate Integer
 * status codes for overall, withdraw, callback, info and backstage state.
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
@Table(name = "finance_withdraw")
public class FinanceWithdrawTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String serial;

    private Long customId;

    private Long login;

    private String platform;

    private String server;

    private BigDecimal amount;

    private BigDecimal withdrawAmount;

    private String payType;

    private String remitChannelEnName;

    /**
     * Each status column stands alone; nothing in the entity ties one code to another.
     */
    private Integer status;

    private Integer operationType;

    private Integer withdrawStatus;

    private Integer callbackStatus;

    private Integer infoStatus;

    private Integer backstageStatus;

    private String withdrawTicket;

    private Long approveUser;

    private Date approveTime;

    private String approveDesc;

    private String callbackMq;
}
