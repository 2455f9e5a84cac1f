package com.crm.globex.risk.close;

import com.crm.globex.JobTestBase;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

/** Platform rows and customers for the risk job tests. */
abstract class RiskJobTestBase extends JobTestBase {

    @Autowired
    protected JmsTemplate jms;

    protected void mt4(long login, double credit, double equity, double margin) {
        jdbc.update("insert into mt4_users (login, balance, credit, equity, margin) values (?, ?, ?, ?, ?)",
                login, equity - credit, credit, equity, margin);
    }

    protected void mt5(long login, double credit, double equity, double margin, double floating) {
        jdbc.update("insert into mt5_users (login) values (?)", login);
        jdbc.update("insert into mt5_accounts (login, balance, credit, equity, margin, floating) values (?, ?, ?, ?, ?, ?)",
                login, equity - credit - floating, credit, equity, margin, floating);
    }

    /** A valid trading login of a customer (custom_info id = login). */
    protected void customer(long login, String platform, Long groupType, String country) {
        jdbc.update("insert into custom_info (id, name, email, country) values (?, ?, ?, ?)",
                login, "Client " + login, login + "@example.com", country);
        jdbc.update("insert into custom_login (login, platform, custom_id, group_type, valid, login_status) values (?, ?, ?, ?, 1, 3)",
                login, platform, login, groupType);
    }

    protected boolean errorQueued(String type, String serial) {
        return MangerErrorSendEmailComponent.errorManagerQueue.stream()
                .anyMatch(e -> type.equals(e.getType()) && serial.equals(e.getSerial()));
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the steps; returns what was printed meanwhile, among it the requests the manager stand-in got. */
    protected String seenByManager(Step step) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                seen.write(b);
                out.write(b);
            }
        }, true));
        try {
            step.run();
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }

    /** The next text on a queue, or null after 10 s. */
    protected String receive(String queue) throws JMSException {
        jms.setReceiveTimeout(10000);
        TextMessage message = (TextMessage) jms.receive(queue);
        return message == null ? null : message.getText();
    }
}
