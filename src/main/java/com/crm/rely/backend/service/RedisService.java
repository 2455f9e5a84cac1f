/*
 * Uses Redis as a string store through StringRedisTemplate. save writes a value under a key, and
 * getEntity and getList read the key back and parse it with fastjson into one object or a list of
 * the given class. save sets no expiry on the key.
 */
package com.crm.rely.backend.service;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * JSON cache on Redis: values are written as fastjson JSON and read back into the given class.
 */
@Service
public class RedisService {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public <T> T getEntity(String key, Class<T> clazz) {
        return JSON.parseObject(stringRedisTemplate.opsForValue().get(key), clazz);
    }

    public <T> List<T> getList(String key, Class<T> clazz) {
        return JSON.parseArray(stringRedisTemplate.opsForValue().get(key), clazz);
    }

    public void save(String key, Object value) {
        // A String value is stored as it is, without JSON quoting; any other value is serialised
        // with fastjson.
        stringRedisTemplate.opsForValue().set(key, value instanceof String ? (String) value : JSON.toJSONString(value));
    }
}
