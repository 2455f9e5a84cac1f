/*
 * Maps the finance_synonym_transfer table; each row pairs a withdraw side and a deposit side,
 * possibly on different platforms, each with its own amount, status code and ticket, next to
 * shared status, operationType and approval fields.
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
@Table(name = "finance_synonym_transfer")
public class FinanceSynonymTransferTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String serial;

    /**
     * No custom ids are stored; the two sides are identified only by login and platform.
     */
    private Long depositLogin;

    private Long withdrawLogin;

    private String depositPlatform;

    private String withdrawPlatform;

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
}
