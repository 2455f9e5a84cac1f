/*
 * Maps one row of account_apply_demo, a demo account application. It holds the customer and login,
 * platform, group, currency, leverage, starting balance, both passwords and an expiration time. It
 * also holds the serial and the status, approval and audit fields.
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
@Table(name = "account_apply_demo")
public class AccountApplyDemoTable {
    /**
     * Null before the first save; the database fills it from its identity column on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long customId;
    private Long cId;
    private Long login;
    private String platform;
    private Long type;
    private String currency;
    private Integer leverage;
    private BigDecimal balance;
    private String groupCode;
    private String masterPassword;
    private String investorPassword;
    private String serial;
    private Date expirationTime;
    private Integer status;
    private Integer operationType;
    private Integer accountStatus;
    private Integer balanceStatus;
    private Long approveUser;
    private Date approveTime;
    private String approveDesc;
    private String addIp;
    private Long addUser;
}
