/*
 * Mirrors the account creation request under the same serial, routeType and status header. It has
 * no passwords and no leadSource, and adds option, color and updatePassword.
 * AccountUpdateCallbackEntity returns this same type as its data.
 */
package com.crm.rely.backend.core.entity.manager;

import lombok.Data;

/** Request to the trading platform's manager to update an account record. */
@Data
public class AccountUpdateToManagerEntity {
    private String serial;
    private String routeType;
    private Integer status;
    private Long login;
    private String name;
    private Long agent;
    private String email;
    private String phone;
    private String country;
    private String id;
    private Long option;
    private Integer leverage;
    private Long groupType;
    private String group;
    private String comment;
    private String city;
    private String town;
    private String postalCode;
    private String addressLine;
    private Integer color;
    private Integer valid;
    private Integer updatePassword;
}
