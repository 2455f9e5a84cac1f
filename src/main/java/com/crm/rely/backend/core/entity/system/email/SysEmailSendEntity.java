package com.crm.rely.backend.core.entity.system.email;

import com.crm.rely.backend.core.constant.EmailSendEnum;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * One mail to send: either a template name with its placeholder map, or a subject and content.
 */
@Data
public class SysEmailSendEntity {
    private String users;
    private Integer bcc;
    private String bccUsers;
    private String subject;
    private String content;
    private String templateName;
    private Map<String, String> map;
    private EmailSendEnum emailSendEnum;
    private Long emailConfigId;
    private String addIp;
    private Date addTime;
    private Long addUser;
}
