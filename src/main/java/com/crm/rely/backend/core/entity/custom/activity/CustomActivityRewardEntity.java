/*
 * Lombok data holder with serial, login, init time and deposit amount; @Data generates accessors,
 * equals and hashCode.
 */
package com.crm.rely.backend.core.entity.custom.activity;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class CustomActivityRewardEntity {
    private String serial;

    private Long login;

    private Date initTime;

    private BigDecimal depositAmount;
}
