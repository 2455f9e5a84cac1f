/*
 * Maps one row of account_deal_password_reset: a request to reset a login's password on a
 * platform. The request is tracked by serial through status, operation type, approval fields and
 * dealResetStatus.
 */
package com.crm.rely.backend.core.pojo.table;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "account_deal_password_reset")
public class AccountDealPasswordResetTable {
    /**
     * Generated by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long customId;
    private Long login;
    private String platform;
    private String password;
    private String serial;
    private Integer status;
    private Integer operationType;
    private Long approveUser;
    private Date approveTime;
    private String approveDesc;
    private Integer dealResetStatus;
}
