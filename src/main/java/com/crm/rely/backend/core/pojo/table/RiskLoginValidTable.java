/*
 * Maps the risk_login_valid table; each row pairs a login and platform with an Integer valid value
 * and a separate status code, identified by its serial.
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
@Table(name = "risk_login_valid")
public class RiskLoginValidTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String serial;
    private Long login;
    private String platform;
    private Integer valid;
    private Integer status;
}
