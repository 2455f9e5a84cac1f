/*
 * Maps one row of custom_group: a group code on a platform with type, point, pos, hide, currency,
 * leverage and group type. AccountApplyTable carries these same settings for each application.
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
@Table(name = "custom_group")
public class CustomGroupTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String code;
    private String platform;
    private Long type;
    private Float comPoint;
    private Integer pos;
    private Integer hide;
    private String currency;
    private Integer leverage;
    private Long groupType;
}
