/*
 * Maps the merchant_login_subscribe table; each row names a login and platform with its serial, a
 * password string, and separate status and changeStatus codes, with the id assigned by the
 * database.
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
@Table(name = "merchant_login_subscribe")
public class MerchantLoginSubscribeTable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String serial;

    private Long login;

    private String platform;

    private String password;

    private Integer status;

    private Integer changeStatus;
}
