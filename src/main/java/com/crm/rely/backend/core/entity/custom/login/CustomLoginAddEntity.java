/*
 * Carries the fields for creating a trading login: owner ids, agent, platform and server, type,
 * comPoint, currency, leverage, group, comment, status flags, and who added it, when and from
 * which IP.
 */
package com.crm.rely.backend.core.entity.custom.login;

import java.util.Date;

import lombok.Data;

@Data
public class CustomLoginAddEntity {
    private Long customId;
    private Long cId;
    private Long agentId;
    private Long login;
    private String platform;
    private String server;
    private Long type;
    private Float comPoint;
    private Integer pos;
    private Integer hide;
    private String currency;
    private Integer leverage;
    private Long groupType;
    private String groupCode;
    private String comment;
    private Integer valid;
    private Integer activation;
    private Integer loginStatus;
    private String addIp;
    private Date addTime;
    private Long addUser;
}
