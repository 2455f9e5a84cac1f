package com.crm.rely.backend.core.entity.manager;

import java.util.Date;

import lombok.Data;

/** A failed manager answer queued for the error mail. */
@Data
public class ErrorManager {
    private String serial;
    private Integer errorCode;
    private Integer errorNumber;
    private String type;
    private String platform;
    private String content;
    private Date time;
}
