/*
 * Pairs a wallet record id with the amount to write to it.
 */
package com.crm.rely.backend.core.entity.follow.wallet;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class FollowWalletUpdateEntity {
    private Long id;

    private BigDecimal amount;
}
