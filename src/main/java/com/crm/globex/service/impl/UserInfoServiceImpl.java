/*
 * Fetches an agent's comment through the mapper and returns "--" in place of null, so callers
 * always receive a displayable string.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.mapper.UserInfoMapper;
import com.crm.globex.service.UserInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserInfoServiceImpl implements UserInfoService {

    @Autowired
    private UserInfoMapper userInfoMapper;

    @Override
    public String getComment(Long agentId) {
        // A null id skips the mapper query entirely.
        if(null==agentId){
            return "--";
        }

        String comment=userInfoMapper.getComment(agentId);
        if(null==comment){
            comment="--";
        }
        return comment;
    }
}
