/*
 * Lombok data holder of a login, an amount and an init time; BigDecimal keeps the amount exact.
 */
package com.crm.rely.backend.core.entity.custom.activity.deposit;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class CustomActivityDepositGiveMqAddEntity {
    private Long login;

    private BigDecimal amount;

    private Date initTime;
}
