/*
 * Maps one row of custom_login_demo, a demo login held by a customer. It holds the platform, type,
 * currency, leverage, group code and expiration time, and the valid and loginStatus values. It
 * also records addIp, addTime and addUser.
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
@Table(name = "custom_login_demo")
public class CustomLoginDemoTable {
    /**
     * Null until saved; the database assigns it from its identity column.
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
    private String groupCode;
    private Date expirationTime;
    private Integer valid;
    private Integer loginStatus;
    private String addIp;
    private Date addTime;
    private Long addUser;
}
