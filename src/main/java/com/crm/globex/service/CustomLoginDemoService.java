/*
 * Manages demo custom logins: adding one, updating its leverage, and checking or fetching it by
 * custom id and login. It also declares a schedule method and a callback taking an account update
 * callback entity.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.custom.login.demo.CustomLoginDemoAddEntity;
import com.crm.rely.backend.core.entity.custom.login.demo.CustomLoginDemoUpdateLeverageByLoginEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.crm.rely.backend.core.pojo.table.CustomLoginDemoTable;
import com.crm.rely.backend.exception.ServiceException;

public interface CustomLoginDemoService {

    void add(CustomLoginDemoAddEntity entity) throws ServiceException;

    /**
     * This single update takes a leverage-by-login entity, unlike the several update overloads on
     * the live login service.
     */
    void update(CustomLoginDemoUpdateLeverageByLoginEntity entity) throws ServiceException;

    boolean existByCustomIdAndLogin(Long customId,Long login)throws ServiceException;

    /**
     * Uses the same two-part key as existByCustomIdAndLogin but returns the row instead of a
     * boolean.
     */
    CustomLoginDemoTable getByCustomIdAndLogin(Long customId, Long login) throws ServiceException;

    void scheduleAutomaticLogin() throws ServiceException;

    void callbackAutomaticAccount(AccountUpdateCallbackEntity entity) throws ServiceException;
}
