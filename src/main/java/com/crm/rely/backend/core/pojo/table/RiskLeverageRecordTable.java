/*
 * Maps the risk_leverage_record table; each row records a login's change from leverageOld to
 * leverageNew, with separate leverage and email status codes, a cId and country, a subject and
 * content, and add and modify times.
 */
package com.crm.rely.backend.core.pojo.table;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "risk_leverage_record")
public class RiskLeverageRecordTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String serial;
    private Long login;
    private String platform;
    private Integer loginType;
    private Integer leverageOld;
    private Integer leverageNew;
    private Integer leverageStatus;
    private Integer emailStatus;
    private Long cId;
    private String country;
    private String subject;
    /**
     * Declared as text so content longer than 255 characters fits.
     */
    @Column(columnDefinition = "text")
    private String content;
    private Date addTime;
    private Date modifyTime;
}
