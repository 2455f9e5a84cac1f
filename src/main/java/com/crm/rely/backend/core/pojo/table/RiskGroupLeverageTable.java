/*
 * Maps the risk_group_leverage table; each row sets a startTime to endTime window for a groupCode
 * on a platform with start and end status codes, and stores the notice subject, content and users
 * twice, plain and with an En suffix, each with its own delivery flag.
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
@Table(name = "risk_group_leverage")
public class RiskGroupLeverageTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String serial;
    private String platform;
    private String groupCode;
    private Date startTime;
    private Date endTime;
    private Integer startStatus;
    private Integer endStatus;
    private Integer emailDelivery;
    private Integer emailDeliveryEn;
    private Integer webNoticeStatus;
    private String noticeSubject;
    private String noticeSubjectEn;
    /**
     * These text columns hold notice content and users longer than the 255-character default of a
     * String column.
     */
    @Column(columnDefinition = "text")
    private String noticeContent;
    @Column(columnDefinition = "text")
    private String noticeContentEn;
    @Column(columnDefinition = "text")
    private String noticeUsers;
    @Column(columnDefinition = "text")
    private String noticeUsersEn;
}
