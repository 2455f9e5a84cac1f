/*
 * Maps the merchant_transfer table; each row pairs a withdraw login and a deposit login, possibly
 * on different platforms, each side with its own amount, status code and ticket, under one overall
 * status and an approveDesc.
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
@Table(name = "merchant_transfer")
public class MerchantTransferTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String serial;

    private Long depositLogin;

    private Long withdrawLogin;

    private String depositPlatform;

    private String withdrawPlatform;

    /**
     * There is no single amount column; only the per-side depositAmount and withdrawAmount are
     * stored.
     */
    private BigDecimal depositAmount;

    private BigDecimal withdrawAmount;

    private Integer status;

    private Integer depositStatus;

    private Integer withdrawStatus;

    private String depositTicket;

    private String withdrawTicket;

    private String approveDesc;
}
