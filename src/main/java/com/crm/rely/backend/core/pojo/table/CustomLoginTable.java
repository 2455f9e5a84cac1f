/*
 * Maps the custom_login table, one row per login on a platform and server, holding its owner ids,
 * currency, leverage, group, display and status flags, and the running cumulativeAmount and
 * quotaAmount.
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
@Table(name = "custom_login")
public class CustomLoginTable {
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
    /**
     * A binary float, so a decimal such as 0.1 is held only approximately, unlike the BigDecimal
     * amounts below.
     */
    private Float comPoint;
    private Integer pos;
    private Integer hide;
    private String currency;
    private Integer leverage;
    private Long groupType;
    private String groupCode;
    private String comment;
    private Integer color;
    private String closeFunctions;
    /**
     * These Integer flags are boxed, so an unset column reads back as null rather than 0, and
     * unboxing that null into an int throws NullPointerException.
     */
    private Integer valid;
    private Integer activation;
    private BigDecimal cumulativeAmount;
    private BigDecimal quotaAmount;
    private Integer loginStatus;
    private Integer loginStatusNumber;
    private String addIp;
    private Date addTime;
    private Long addUser;
}
