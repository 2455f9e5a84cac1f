/*
 * Handles live custom login records: creating one, and changing leverage, hide and point, status,
 * group type or follow subscribe validity through typed update overloads. It can look a login up
 * by login number alone or together with a custom id. It also has a schedule method with its
 * callback and updates keyed by login for the cumulative amount and close functions. Every method
 * declares ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.custom.login.CustomLoginAddEntity;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateFollowSubscribeValid;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateGroupTypeByLoginEntity;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateHideAndPointByLoginEntity;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateLeverageByLoginEntity;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateStatusEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.crm.rely.backend.core.pojo.table.CustomLoginTable;
import com.crm.rely.backend.exception.ServiceException;

import java.math.BigDecimal;

public interface CustomLoginService {

    void add(CustomLoginAddEntity entity) throws ServiceException;

    /**
     * The five update overloads differ only in parameter type, and Java picks one at compile time
     * from the argument's static type, not its runtime class.
     */
    void update(CustomLoginUpdateLeverageByLoginEntity entity) throws ServiceException;

    void update(CustomLoginUpdateHideAndPointByLoginEntity entity) throws ServiceException;

    void update(CustomLoginUpdateStatusEntity entity) throws ServiceException;

    void update(CustomLoginUpdateGroupTypeByLoginEntity entity) throws ServiceException;

    /**
     * Resolves like the other overloads through its CustomLoginUpdateFollowSubscribeValid
     * parameter type, even though the parameter is not named entity.
     */
    void update(CustomLoginUpdateFollowSubscribeValid followSubscribeValid) throws ServiceException;

    /**
     * Returns a primitive boolean, so the answer is never null, unlike the two lookups below that
     * return a table row object.
     */
    boolean existByCustomIdAndLogin(Long customId, Long login) throws ServiceException;

    CustomLoginTable getByCustomIdAndLogin(Long customId, Long login) throws ServiceException;

    /**
     * Needs only the login number, without the custom id that getByCustomIdAndLogin also takes.
     */
    CustomLoginTable getByLogin(Long login) throws ServiceException;

    void scheduleAutomaticLogin() throws ServiceException;

    /**
     * Takes the same account update callback entity type as the callback on
     * CustomLoginDemoService.
     */
    void callbackAutomaticAccount(AccountUpdateCallbackEntity entity) throws ServiceException;

    /**
     * Keyed by the login number, like getByLogin.
     */
    void updateCumulativeAmount(Long login, BigDecimal amount) throws ServiceException;

    /**
     * Java selects between the two updateCloseFunctions overloads by argument count, so passing a
     * state value reaches the three-argument form.
     */
    void updateCloseFunctions(Long login,String closeFunctions) throws ServiceException;

    /**
     * Same as the overload above plus a state argument. Both are keyed by the login number.
     */
    void updateCloseFunctions(Long login,String closeFunctions, Integer state) throws ServiceException;
}
