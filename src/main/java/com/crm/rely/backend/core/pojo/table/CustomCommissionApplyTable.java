/*
 * Maps one row of custom_commission_apply: a request to give a login a new point and hide value on
 * a platform. It has status, traderStatus and approval fields.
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
@Table(name = "custom_commission_apply")
public class CustomCommissionApplyTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long login;
    private String platform;
    private Float newPoint;
    private Integer newHide;
    private Integer status;
    private Integer traderStatus;
    private Long approveUser;
    private Date approveTime;
    private String approveDesc;
}
