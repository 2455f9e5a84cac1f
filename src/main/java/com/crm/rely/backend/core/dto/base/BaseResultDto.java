/*
 * Carries a numeric code and message for HTTP replies; success() builds code 200 with msg
 * "success".
 */
package com.crm.rely.backend.core.dto.base;

import lombok.Data;

/**
 * Result body of the HTTP endpoints.
 */
@Data
public class BaseResultDto {
    private Integer code;
    private String msg;

    public static BaseResultDto success() {
        BaseResultDto dto = new BaseResultDto();
        dto.setCode(200);
        dto.setMsg("success");
        return dto;
    }
}
