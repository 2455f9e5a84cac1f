package com.crm.rely.backend.service;

import com.alibaba.fastjson.JSON;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * JSON cache on Redis. A failing Redis reads as a miss and skips the write, so callers fall back
 * to the database.
 */
@Service
public class RedisService {
    private static final Logger log = LoggerFactory.getLogger(RedisService.class);

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    public <T> T getEntity(String key, Class<T> clazz) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(value, clazz);
        } catch (RuntimeException e) {
            log.warn("redis value of {} is not a {}: {}", key, clazz.getSimpleName(), e.getMessage());
            return null;
        }
    }

    public <T> List<T> getList(String key, Class<T> clazz) {
        String value = get(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseArray(value, clazz);
        } catch (RuntimeException e) {
            log.warn("redis value of {} is not a list of {}: {}", key, clazz.getSimpleName(), e.getMessage());
            return null;
        }
    }

    public void save(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        String text = value instanceof String ? (String) value : JSON.toJSONString(value);
        try {
            stringRedisTemplate.opsForValue().set(key, text);
        } catch (RuntimeException e) {
            log.warn("redis write of {} failed: {}", key, e.getMessage());
        }
    }

    private String get(String key) {
        if (key == null) {
            return null;
        }
        try {
            return stringRedisTemplate.opsForValue().get(key);
        } catch (RuntimeException e) {
            log.warn("redis read of {} failed: {}", key, e.getMessage());
            return null;
        }
    }
}
