/*
 * Maps the follow_wallet_history table; each row records a BigDecimal amount and an Integer type
 * code against a customId, identified by its serial.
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
@Table(name = "follow_wallet_history")
public class FollowWalletHistoryTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain Long column; JPA maps no relationship from here to any wallet row.
     */
    private Long customId;

    private String serial;

    private BigDecimal amount;

    private Integer type;
}
