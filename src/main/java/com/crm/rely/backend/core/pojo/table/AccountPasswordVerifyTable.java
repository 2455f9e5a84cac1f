/*
 * Maps one row of account_password_verify: a password check for a login on a platform, with its
 * serial, passwordStatus and a callbackMq string stored beside it.
 */
package com.crm.rely.backend.core.pojo.table;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "account_password_verify")
public class AccountPasswordVerifyTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long login;
    private String platform;
    private String password;
    private String serial;
    private Integer passwordStatus;
    private String callbackMq;
}
