/*
 * Maps the finance_deposit table; one row carries a deposit's login and owner details, its
 * amounts, payment type and channel, the approval fields and the callback data, status, validation
 * flag and time together.
 */
package com.crm.rely.backend.core.pojo.table;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "finance_deposit")
public class FinanceDepositTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String serial;

    private Long customId;

    private Long cId;

    private Long agentId;

    private Long login;

    private String name;

    private String country;

    private String platform;

    private String server;

    private Long loginType;

    /**
     * amount and depositAmount are stored apart, and depositCurrency names the currency of the
     * latter only.
     */
    private BigDecimal amount;

    private BigDecimal depositAmount;

    private String depositCurrency;

    private String payType;

    private String bankCode;

    private String remittanceChannelEnName;

    /**
     * Declared as text so channel properties longer than the 255-character default of a JPA String
     * column still fit.
     */
    @Column(columnDefinition = "text")
    private String remittanceChannelProperty;

    private Integer status;

    private Integer operationType;

    private Integer depositStatus;

    private Integer callbackStatus;

    private Integer callbackValidate;

    private String depositTicket;

    private Long approveUser;

    private Date approveTime;

    private String approveDesc;

    /**
     * Also text, so callback payloads past 255 characters are stored whole.
     */
    @Column(columnDefinition = "text")
    private String callbackData;

    private String callbackValidateMq;

    private Date callbackTime;

    private Integer activityDeposit;

    private Integer activityStatus;

    private Date addTime;
}
