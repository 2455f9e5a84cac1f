/*
 * Maps the risk_group_type_record table; each row keeps a login's groupTypeOld and groupTypeNew on
 * a platform, both as Long values, with the id assigned by the database.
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
@Table(name = "risk_group_type_record")
public class RiskGroupTypeRecordTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long login;
    private String platform;
    private Long groupTypeOld;
    private Long groupTypeNew;
}
