/*
 * Records a login's group change: owner ids, login and platform, old and new group, and when it
 * was added.
 */
package com.crm.rely.backend.core.entity.custom.login.group;

import java.util.Date;

import lombok.Data;

@Data
public class CustomLoginGroupHistoryAddEntity {
    private Long customId;
    private Long cId;
    private Long login;
    private String platform;
    private String oldGroup;
    private String newGroup;
    private Date addTime;
}
