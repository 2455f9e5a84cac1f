/*
 * Maps the custom_login_operate_record table; each row ties an Integer type code, a BigDecimal
 * amount, a serial and a free-text note to one login on a platform, with Lombok supplying the
 * accessors.
 */
package com.crm.rely.backend.core.pojo.table;

import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "custom_login_operate_record")
public class CustomLoginOperateRecordTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long customId;
    /**
     * Lombok names the accessors for this field getCId and setCId.
     */
    private Long cId;
    private Long login;
    private String platform;
    private Integer type;
    private BigDecimal amount;
    private String serial;
    private String note;
}
