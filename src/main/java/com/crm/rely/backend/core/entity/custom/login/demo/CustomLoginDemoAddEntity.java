/*
 * Carries the fields for creating a demo login: owner ids, platform, type, currency, leverage,
 * group, expiration time, status flags, and who added it, when and from which IP.
 */
package com.crm.rely.backend.core.entity.custom.login.demo;

import java.util.Date;

import lombok.Data;

@Data
public class CustomLoginDemoAddEntity {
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
