/*
 * Declares one lookup that returns a user's comment text by id.
 */
package com.crm.globex.service;

public interface UserInfoService {

    /**
     * 获取用户备注
     */
    String getComment(Long id);
}
