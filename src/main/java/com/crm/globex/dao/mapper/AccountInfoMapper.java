/*
 * MyBatis mapper looking up one account by login and platform, either as full account info or as
 * its amount view.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.view.AccountAmountView;
import com.crm.rely.backend.core.pojo.view.AccountInfoView;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface AccountInfoMapper {

    AccountInfoView getAccountByLoginAndPlatform(@Param("login") Long login, @Param("platform") String platform);

    AccountAmountView getAccountAmountByLoginAndPlatform(@Param("login") Long login, @Param("platform") String platform);

}
