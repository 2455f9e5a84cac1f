/*
 * Boots the Spring application and turns on scheduled and async execution, which the @Scheduled
 * controller methods need in order to run; it also registers MyBatis mappers from the dao.mapper
 * package and entity classes from the shared table package.
 */
package com.crm.globex;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
@MapperScan("com.crm.globex.dao.mapper")
@EntityScan("com.crm.rely.backend.core.pojo.table")
public class GlobexApplication {

	public static void main(String[] args) {
		SpringApplication.run(GlobexApplication.class, args);
	}

}
