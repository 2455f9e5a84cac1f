/*
 * Data holder with a customer id, a login with its platform, and a BigDecimal amount.
 */
package com.crm.rely.backend.core.entity.custom.activity.midyear.ten.percent.give;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CustomActivityWithdrawNoticeEntity {
    private Long customId;

    private Long login;

    private String platform;

    private BigDecimal amount;
}
