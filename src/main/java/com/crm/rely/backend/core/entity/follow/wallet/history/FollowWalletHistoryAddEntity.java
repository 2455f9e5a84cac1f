/*
 * Holds one wallet history entry to add: the customer, serial, amount and type.
 */
package com.crm.rely.backend.core.entity.follow.wallet.history;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class FollowWalletHistoryAddEntity {
    private Long customId;

    private String serial;

    private BigDecimal amount;

    private Integer type;
}
