/*
 * Declares one void method taking a custom login group history add entity, with no checked
 * exception.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.custom.login.group.CustomLoginGroupHistoryAddEntity;

public interface CustomLoginGroupHistoryService {
    // 保存记录
    void add(CustomLoginGroupHistoryAddEntity customLoginGroupHistoryAddEntity);
}
