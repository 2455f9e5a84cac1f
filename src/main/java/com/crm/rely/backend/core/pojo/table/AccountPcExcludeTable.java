/*
 * Maps one row of account_pc_exclude: a login with an agentPcExcludeId reference, a trigger stamp,
 * a note and the time it was added.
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
@Table(name = "account_pc_exclude")
public class AccountPcExcludeTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long login;
    private Long agentPcExcludeId;
    private String triggerStamp;
    private String note;
    private Date addTime;
}
