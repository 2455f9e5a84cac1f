/*
 * Holds only a login and a BigDecimal amount, with Lombok accessors.
 */
package com.crm.rely.backend.core.entity.custom.activity.two.percent.give;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CustomActivityTwoPercentGiveMqAddEntity {
    private Long login;

    private BigDecimal amount;
}
