package com.crm.rely.backend.service;

import com.alibaba.fastjson.JSON;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.ScheduledMessage;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Service;

/**
 * Puts text messages on ActiveMQ queues: a String body as it is, any other body as fastjson JSON.
 * A send made inside a transaction goes out when that transaction commits (none on rollback), so an
 * answer never overtakes the sender's own save.
 */
@Service
public class MqSendService {

    private final JmsTemplate jmsTemplate;

    public MqSendService(ConnectionFactory connectionFactory) {
        jmsTemplate = new JmsTemplate(connectionFactory);
        jmsTemplate.setSessionTransacted(true);
    }

    public void send(String queue, Object body) {
        jmsTemplate.convertAndSend(queue, toText(body));
    }

    /**
     * Sends with a broker-side delay in milliseconds (needs the broker's scheduler support).
     */
    public void send(String queue, Object body, long delayMillis) {
        if (delayMillis <= 0) {
            send(queue, body);
            return;
        }
        jmsTemplate.convertAndSend(queue, toText(body), (Message message) -> {
            setDelay(message, delayMillis);
            return message;
        });
    }

    private static void setDelay(Message message, long delayMillis) throws JMSException {
        message.setLongProperty(ScheduledMessage.AMQ_SCHEDULED_DELAY, delayMillis);
    }

    private static String toText(Object body) {
        if (body == null) {
            return "";
        }
        if (body instanceof String) {
            return (String) body;
        }
        return JSON.toJSONString(body);
    }
}
