package com.crm.rely.backend.core.entity.web.notice.record;

import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message for WEB_NOTICE_PUT_RECORD: the mail sent to a customer, recorded for its cId.
 */
@Data
@NoArgsConstructor
public class WebNoticeRecordAndEmailMqEntity {
    private SysEmailSendEntity sysEmailSendEntity;
    private Long cId;

    public WebNoticeRecordAndEmailMqEntity(SysEmailSendEntity sysEmailSendEntity, Long cId) {
        this.sysEmailSendEntity = sysEmailSendEntity;
        this.cId = cId;
    }
}
