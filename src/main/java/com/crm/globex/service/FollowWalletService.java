/*
 * Declares one operation that applies a FollowWalletUpdateEntity to a follow wallet and may throw
 * ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.follow.wallet.FollowWalletUpdateEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FollowWalletService {

    /**
     * 更新跟单钱包
     */
    void update(FollowWalletUpdateEntity followWalletUpdateEntity) throws ServiceException;
}
