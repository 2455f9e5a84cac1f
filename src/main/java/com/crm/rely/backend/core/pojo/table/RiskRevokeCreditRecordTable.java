/*
 * Maps the risk_revoke_credit_record table; each row holds a BigDecimal amount for a login on a
 * platform, a revokeStatus code and a ticket.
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
@Table(name = "risk_revoke_credit_record")
public class RiskRevokeCreditRecordTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String serial;
    private Long login;
    private String platform;
    private BigDecimal amount;
    /**
     * Here ticket is a Long, whereas the finance tables store their tickets as String.
     */
    private Long ticket;
    private Integer revokeStatus;
}
