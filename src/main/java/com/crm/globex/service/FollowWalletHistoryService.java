/*
 * Declares a single add operation that records a follow-wallet history entry from its add entity.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.follow.wallet.history.FollowWalletHistoryAddEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FollowWalletHistoryService {

    /**
     * 添加
     */
    void add(FollowWalletHistoryAddEntity followWalletHistoryAddEntity) throws ServiceException;
}
