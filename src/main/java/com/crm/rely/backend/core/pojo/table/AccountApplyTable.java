/*
 * Maps one row of account_apply, a live account application. It holds the customer, cId, agent and
 * login, platform and server, point, pos and hide, and the group and leverage settings. It also
 * holds both passwords, a defaultLoginValid value, comment and note, and the serial with its
 * status and approval fields.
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
@Table(name = "account_apply")
public class AccountApplyTable {
    /**
     * Null until saved; the identity column supplies the value on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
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
    private String masterPassword;
    private String investorPassword;
    private Integer defaultLoginValid;
    private String comment;
    private String note;
    private String serial;
    private Integer status;
    private Integer operationType;
    private Integer accountStatus;
    private Long approveUser;
    private Date approveTime;
    private String approveDesc;
    private String addIp;
    private Long addUser;
}
