/*
 * Maps the finance_custom_transfer table; each row covers a single login with its amount, the
 * status, operationType and tradeStatus codes, a ticket and the approveUser, approveTime and
 * approveDesc fields.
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
@Table(name = "finance_custom_transfer")
public class FinanceCustomTransferTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String serial;

    private Long customId;

    private Long cId;

    private Long login;

    private String platform;

    private BigDecimal amount;

    private Integer status;

    private Integer operationType;

    private Integer tradeStatus;

    private String ticket;

    /**
     * The approval fields are nullable, so a row can be stored before any approval and have them
     * filled in later.
     */
    private Long approveUser;

    private Date approveTime;

    private String approveDesc;
}
