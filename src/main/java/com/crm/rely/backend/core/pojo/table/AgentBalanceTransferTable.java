/*
 * Maps one row of agent_balance_transfer: a transfer amount on a platform and a separate deposit
 * amount with its status and ticket. It also has two activity give values, the serial and the add
 * time.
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
@Table(name = "agent_balance_transfer")
public class AgentBalanceTransferTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long to;
    private String platform;
    private BigDecimal amount;
    private BigDecimal depositAmount;
    private String serial;
    private Integer status;
    private Integer depositStatus;
    private String depositTicket;
    private Integer activityGive;
    private Integer activityTwoPercentGive;
    private Date addTime;
}
