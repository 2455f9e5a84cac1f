/*
 * Pairs one id with a list of logins.
 */
package com.crm.rely.backend.core.entity.custom.login;

import java.util.List;

import lombok.Data;

@Data
public class CustomLoginUpdateFollowSubscribeValid {
    private Long id;
    private List<Long> logins;
}
