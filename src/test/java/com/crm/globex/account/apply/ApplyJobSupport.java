package com.crm.globex.account.apply;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.crm.globex.JobTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.TextMessage;

/** Settings, customers and sent messages for the account-opening and login jobs. */
abstract class ApplyJobSupport extends JobTestBase {

    /** The body of the mails that tell of an opened account. */
    protected static final String ACCOUNT_MAIL = "Dear V_NAME_V, your V_LOGIN_TYPE_V account V_LOGIN_V on V_PLATFORM_V is ready.";

    protected String setting(String code) {
        return value(String.class, "select value from sys_config where code = ?", code);
    }

    /** A customer; c_id is 7000 + id. */
    protected void customer(long id, Long ibId, String name, String nameEn, String country, String email) {
        jdbc.update("insert into custom_info (id, c_id, ib_id, name, name_en, country, email, country_en_name) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?)", id, 7000 + id, ibId, name, nameEn, country, email, country);
    }

    /** Asserts that the queue carries a message naming each marker (other tests' messages are skipped). */
    protected void assertSent(String queue, String... markers) throws Exception {
        jmsTemplate.setReceiveTimeout(5000);
        List<String> missing = new ArrayList<>(Arrays.asList(markers));
        while (!missing.isEmpty()) {
            TextMessage message = (TextMessage) jmsTemplate.receive(queue);
            if (message == null) {
                break;
            }
            String text = message.getText();
            missing.removeIf(text::contains);
        }
        assertTrue(missing.isEmpty(), queue + " lacks " + missing);
    }
}
