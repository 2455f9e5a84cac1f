/*
 * Maps one row of custom_login_delete_record: a login deletion on a platform, tracked by serial
 * with its delStatus, a note and a callbackMq string.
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
@Table(name = "custom_login_delete_record")
public class CustomLoginDeleteRecordTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long login;
    private String platform;
    private String serial;
    private Integer delStatus;
    private String note;
    private String callbackMq;
}
