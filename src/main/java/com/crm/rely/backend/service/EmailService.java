/*
 * sendEmail first renders the request from its template, then returns with a warning when there is
 * no recipient. Otherwise it builds a UTF-8 MIME message with the sender, To, an optional Bcc, the
 * subject and the content, and sends it through JavaMailSender. The body goes out as HTML when it
 * contains something shaped like a tag, and as plain text otherwise. Messaging and mail failures
 * are logged and rethrown as ServiceException with code email_send_error.
 */
package com.crm.rely.backend.service;

import com.crm.globex.service.SysEmailTemplateService;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.util.TemplateUtil;
import com.google.common.base.Strings;

import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * Sends mail over SMTP. A request with a template name takes subject and content from the
 * sys_email_template row of that code, with the map's keys replaced by their values; the rendered
 * subject and content are written back to the request.
 */
@Service
public class EmailService {
    private static final Logger log = LoggerFactory.getLogger(EmailService.class);
    /**
     * Matches an opening or closing tag such as <p>, </ div> or <br/>; a single match anywhere in
     * the content makes the whole body HTML.
     */
    private static final Pattern HTML_TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>");

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private SysEmailTemplateService sysEmailTemplateService;

    /**
     * The sender is mail.from when that is set, otherwise spring.mail.username, otherwise the
     * built-in default.
     */
    @Value("${mail.from:${spring.mail.username:noreply@globex.local}}")
    private String from;

    public void sendEmail(SysEmailSendEntity entity) throws ServiceException {
        if (entity == null) {
            return;
        }
        // Rendering runs before the recipient check, so the entity's subject and content are
        // overwritten even when no mail is sent.
        render(entity);
        // A list made only of spaces also counts as no recipient; the method then returns without
        // throwing.
        if (Strings.isNullOrEmpty(entity.getUsers()) || entity.getUsers().trim().isEmpty()) {
            log.warn("mail {} has no recipient, not sent", entity.getEmailSendEnum());
            return;
        }
        try {
            MimeMessage message = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
            helper.setFrom(from);
            helper.setTo(parse(entity.getUsers()));
            // Bcc is added only when the flag equals exactly 1 and a Bcc list is present; a null
            // flag or any other value skips it.
            if (Integer.valueOf(1).equals(entity.getBcc()) && !Strings.isNullOrEmpty(entity.getBccUsers())) {
                helper.setBcc(parse(entity.getBccUsers()));
            }
            helper.setSubject(Strings.nullToEmpty(entity.getSubject()));
            String content = Strings.nullToEmpty(entity.getContent());
            // The second argument selects HTML (true) or plain text (false), decided by the tag
            // pattern.
            helper.setText(content, HTML_TAG.matcher(content).find());
            mailSender.send(message);
        } catch (MessagingException | MailException e) {
            log.error("mail {} to {} failed: {}", entity.getEmailSendEnum(), entity.getUsers(), e.getMessage());
            throw ServiceException.exception("email_send_error");
        }
    }

    private void render(SysEmailSendEntity entity) throws ServiceException {
        if (Strings.isNullOrEmpty(entity.getTemplateName())) {
            return;
        }
        SysEmailTemplateTable template = sysEmailTemplateService.getByCode(entity.getTemplateName());
        // A blank template subject leaves the request's own subject in place, but the content is
        // always replaced, and is null when the template has none.
        if (!Strings.isNullOrEmpty(template.getSubject())) {
            entity.setSubject(TemplateUtil.replace(template.getSubject(), entity.getMap()));
        }
        entity.setContent(TemplateUtil.replace(template.getContent(), entity.getMap()));
    }

    private static InternetAddress[] parse(String users) throws AddressException {
        // Semicolons become commas, so a list separated by ';' parses the same as one separated by
        // ','.
        return InternetAddress.parse(users.replace(';', ',').trim());
    }
}
