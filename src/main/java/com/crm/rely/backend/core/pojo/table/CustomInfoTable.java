/*
 * Maps one row of custom_info, a customer profile. It holds cId and ibId, local and English names,
 * email, phone, identity, and country with its English name. It also holds state, city, zip code,
 * address line, language, a BigDecimal balance and payCommentValid.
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
@Table(name = "custom_info")
public class CustomInfoTable {
    /**
     * Null until saved; the database assigns it from its identity column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long cId;
    private Long ibId;
    private String name;
    private String nameEn;
    private String email;
    private String phone;
    private String identity;
    private String country;
    private String countryEnName;
    private String state;
    private String city;
    private String zipCode;
    private String addressLine;
    private String lang;
    private BigDecimal balance;
    private Integer payCommentValid;
}
