/*
 * Maps one row of custom_group_demo: a demo group code on a platform with its type, currency,
 * leverage, starting balance and expirationTimeDay value.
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
@Table(name = "custom_group_demo")
public class CustomGroupDemoTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String code;
    private String platform;
    private Long type;
    private String currency;
    private Integer leverage;
    private BigDecimal balance;
    private Integer expirationTimeDay;
}
