package com.crm.rely.backend;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

/**
 * Registers the core library's services (MQ, mail, Redis) in the application that uses it.
 */
@AutoConfiguration
@ComponentScan("com.crm.rely.backend.service")
public class RelyAutoConfiguration {
}
