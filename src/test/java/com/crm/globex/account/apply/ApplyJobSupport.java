package com.crm.globex.account.apply;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.JobTestBase;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jms.TextMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jms.core.JmsTemplate;

/** Rows, settings, manager answers and sent messages for the account-opening and login jobs. */
abstract class ApplyJobSupport extends JobTestBase {

    interface Step {
        void run() throws Exception;
    }

    @Autowired
    protected JmsTemplate jms;

    @Autowired
    private StringRedisTemplate redis;

    /** Removes a setting from the table and the cache. */
    protected void unset(String code) {
        jdbc.update("delete from sys_config where code = ?", code);
        redis.delete(code);
    }

    protected String setting(String code) {
        return value(String.class, "select value from sys_config where code = ?", code);
    }

    protected void template(String code, String subject) {
        jdbc.update("delete from sys_email_template where code = ?", code);
        jdbc.update("insert into sys_email_template (code, subject, content) values (?, ?, ?)", code, subject,
                "Dear V_NAME_V, your V_LOGIN_TYPE_V account V_LOGIN_V on V_PLATFORM_V is ready.");
    }

    /** A customer; c_id is 7000 + id. */
    protected void customer(long id, Long ibId, String name, String nameEn, String country, String email) {
        jdbc.update("insert into custom_info (id, c_id, ib_id, name, name_en, country, email, country_en_name) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?)", id, 7000 + id, ibId, name, nameEn, country, email, country);
    }

    protected Map<String, Object> row(String sql, Object... args) {
        return jdbc.queryForMap(sql, args);
    }

    /** Answers as the manager would, on a callback queue. */
    protected void answer(String queue, int code, String data) {
        jms.convertAndSend(queue, "{\"code\":" + code + ",\"msg\":\"x\",\"data\":" + data + "}");
    }

    /** Runs a step (a scheduled method) as the scheduler would; failures are the test's. */
    protected boolean pass(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Whether the manager-error mail queue got an entry of this type and code whose content names the value. */
    protected boolean managerError(String type, int code, String value) {
        return MangerErrorSendEmailComponent.errorManagerQueue.stream().anyMatch(e -> type.equals(e.getType())
                && Integer.valueOf(code).equals(e.getErrorCode()) && e.getContent().contains(value));
    }

    /** Asserts that the queue carries a message naming each marker (other tests' messages are skipped). */
    protected void assertSent(String queue, String... markers) throws Exception {
        jms.setReceiveTimeout(5000);
        List<String> missing = new ArrayList<>(Arrays.asList(markers));
        while (!missing.isEmpty()) {
            TextMessage message = (TextMessage) jms.receive(queue);
            if (message == null) {
                break;
            }
            String text = message.getText();
            missing.removeIf(text::contains);
        }
        assertTrue(missing.isEmpty(), queue + " lacks " + missing);
    }
}
