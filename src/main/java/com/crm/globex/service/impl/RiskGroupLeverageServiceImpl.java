/*
 * Drives scheduled group-leverage changes and their customer notices through a message queue to a
 * manager service, and applies the manager's callbacks back to the stored rows. Three scheduled
 * jobs each load the rows that are due, pass each row to a sender that changes its status fields
 * in memory, then save the whole batch inside one transaction. The leverage path builds per-symbol
 * leverages from the row's rules and posts a serial ending in _start or _end. The mail path
 * renders Chinese and English HTML bodies from templates, posts one mail per language with a _cn
 * or _en suffix, and queues web notices on the first run only. Callbacks split the serial on
 * underscore to find the row and the field to update.
 */
package com.crm.globex.service.impl;

import com.alibaba.fastjson.JSON;
import com.crm.globex.configuration.MangerErrorSendEmailComponent;
import com.crm.globex.dao.mapper.RiskGroupLeverageMapper;
import com.crm.globex.dao.repository.RiskGroupLeverageRepository;
import com.crm.globex.service.RiskGroupLeverageRuleService;
import com.crm.globex.service.RiskGroupLeverageService;
import com.crm.globex.service.SysEmailTemplateService;
import com.crm.rely.backend.core.constant.Constants;
import com.crm.rely.backend.core.entity.manager.GroupLeverageUpdateSymbol;
import com.crm.rely.backend.core.entity.manager.GroupLeverageUpdateToManagerEntity;
import com.crm.rely.backend.core.entity.manager.SendMailToManagerEntity;
import com.crm.rely.backend.core.entity.manager.callback.GroupLeverageUpdateCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.SendMailCallbackEntity;
import com.crm.rely.backend.core.entity.system.email.SysEmailSendEntity;
import com.crm.rely.backend.core.entity.web.notice.record.WebNoticeRecordAndEmailMqEntity;
import com.crm.rely.backend.core.pojo.table.RiskGroupLeverageRuleTable;
import com.crm.rely.backend.core.pojo.table.RiskGroupLeverageTable;
import com.crm.rely.backend.core.pojo.table.SysEmailTemplateTable;
import com.crm.rely.backend.core.pojo.view.RiskGroupLeverageLoginView;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.MqSendService;
import com.crm.rely.backend.util.DateUtil;
import com.crm.rely.backend.util.TemplateUtil;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RiskGroupLeverageServiceImpl implements RiskGroupLeverageService{

    /**
     * Symbol value that marks the forex rule: getLogins filters logins by it, and getEmailTemplate
     * prints it as FX instead of the symbol's name.
     */
    private static final String FOREIGN_EXCHANGE = "ForeignExchange";

    @Autowired
    private RiskGroupLeverageRepository repository;

    @Autowired
    private RiskGroupLeverageMapper mapper;

    @Autowired
    private RiskGroupLeverageRuleService ruleService;

    @Autowired
    private SysEmailTemplateService emailTemplateService;

    @Autowired
    private MqSendService mqSendService;

    /**
     * Records failed manager responses; both serial-keyed callbacks call it whenever the resulting
     * status is anything other than completed.
     */
    @Autowired
    private MangerErrorSendEmailComponent toManagerErrorService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleGroupLeverageSendEmail() throws ServiceException {
        // The cutoff comes from DateUtil.operationHour applied to now with 1, so which rows count
        // as due is decided by the mapper's getNotSendEmail query, not here.
        Date time = DateUtil.operationHour(new Date(),1);
        List<RiskGroupLeverageTable> tables = mapper.getNotSendEmail(time);
        if(tables != null) {
            for(RiskGroupLeverageTable table : tables) {
                sendMqTManagerMail(table);
            }
            // Saved after the loop because sendMqTManagerMail only mutates statuses, recipient
            // lists and rendered content on each row; a thrown exception rolls back the database
            // changes for the whole batch.
            repository.save(tables);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleGroupLeverageStart() throws ServiceException {
        Date time = new Date();
        // Only rows whose start time has passed and whose start status is still pending are
        // picked, so sendMq takes its start branch and moves startStatus to processing.
        List<RiskGroupLeverageTable> tables =
                repository.findAllByStartTimeLessThanEqualAndStartStatus(time, Constants.MANAGER_PENDING_STATUS);
        if(tables != null) {
            for(RiskGroupLeverageTable table : tables) {
                sendMq(table);
            }
            repository.save(tables);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void scheduleGroupLeverageEnd() throws ServiceException {
        // Rows past their end time that finished the start phase and still await the end phase;
        // sendMq sends the normal leverage with an _end serial for these.
        List<RiskGroupLeverageTable> tables =
                repository.findAllByEndTimeLessThanEqualAndStartStatusAndEndStatus(new Date(),
                        Constants.MANAGER_COMPLETED_STATUS,Constants.MANAGER_PENDING_STATUS);
        if(tables != null) {
            for(RiskGroupLeverageTable table : tables) {
                sendMq(table);
            }
            repository.save(tables);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackGroupLeverageUpdate(GroupLeverageUpdateCallbackEntity callbackEntity) throws ServiceException {
        // A code other than 200 with data present sets the data's status to pending, so the row's
        // phase field goes back to pending and matches the scheduled queries again; a missing
        // entity or data only logs, since there is no serial to match.
        if(callbackEntity == null || callbackEntity.getCode() != 200 || callbackEntity.getData() == null) {
            if(callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println(new StringBuilder("manager异常,callback data:").append(callbackEntity).toString());
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println(new StringBuilder("manager异常,callback data:").append(callbackEntity).toString());
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        // Passes the original code on so the error recorder stores what the manager returned.
        callbackGroupLeverageUpdate(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * The serial is read as row serial, underscore, phase: "A1_start" splits into ["A1","start"],
     * finds the row whose serial is A1 and sets its startStatus. Any other suffix updates
     * endStatus. A serial without an underscore, or one with no matching row, is ignored.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackGroupLeverageUpdate(Integer code, GroupLeverageUpdateToManagerEntity entity) throws ServiceException {
        String[] serials = entity.getSerial().split("_");
        if(serials.length < 2) {
            return;
        }

        RiskGroupLeverageTable table = repository.findFirstBySerial(serials[0]);
        if(table == null) {
            return;
        }

        if("start".equals(serials[1])) {
            table.setStartStatus(entity.getStatus());
        } else {
            table.setEndStatus(entity.getStatus());
        }
        // Any status other than completed, including the pending set by the outer callback for a
        // non-200 code, is recorded with the code, platform and full serial.
        if(!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            toManagerErrorService.addErrorInfo(code,"GROUP_LEVERAGE",table.getPlatform(),entity.getSerial(), entity);
        }
        repository.save(table);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void callbackSendMail(SendMailCallbackEntity callbackEntity) throws ServiceException {
        // Unlike the leverage callback, code -1 also counts as delivered here, so only codes other
        // than 200 and -1 put the language's delivery status back to pending.
        if(callbackEntity == null || (callbackEntity.getCode() != 200 && callbackEntity.getCode() != -1) || callbackEntity.getData() == null) {
            if(callbackEntity == null || callbackEntity.getData() == null) {
                System.out.println(new StringBuilder("manager异常,callback data:").append(callbackEntity).toString());
                return;
            }
            callbackEntity.getData().setStatus(Constants.MANAGER_PENDING_STATUS);
            System.out.println(new StringBuilder("manager异常,callback data:").append(callbackEntity).toString());
        } else {
            callbackEntity.getData().setStatus(Constants.MANAGER_COMPLETED_STATUS);
        }
        callbackSendMail(callbackEntity.getCode(), callbackEntity.getData());
    }

    /**
     * Same serial scheme as the leverage callback: "A1_cn" updates emailDelivery on row A1, and
     * any other suffix, such as _en, updates emailDeliveryEn.
     */
    @Transactional(rollbackFor = Exception.class)
    public void callbackSendMail(Integer code, SendMailToManagerEntity entity) throws ServiceException {
        String[] serials = entity.getSerial().split("_");
        if(serials.length < 2) {
            return;
        }

        RiskGroupLeverageTable table = repository.findFirstBySerial(serials[0]);
        if(table == null) {
            return;
        }

        if("cn".equals(serials[1])) {
            table.setEmailDelivery(entity.getStatus());
        } else {
            table.setEmailDeliveryEn(entity.getStatus());
        }
        if(!Constants.MANAGER_COMPLETED_STATUS.equals(entity.getStatus())) {
            toManagerErrorService.addErrorInfo(code,"EMAIL_SEND",table.getPlatform(),entity.getSerial(), entity);
        }
        repository.save(table);
    }

    /**
     * Prepares and queues one due row's notices, mutating the row for the caller to save. Logins
     * are split by country: "China" goes to the Chinese list, every other value, null included, to
     * the English list. Web notices go to each customer id once per language, and only on the
     * row's first run.
     */
    private void sendMqTManagerMail(RiskGroupLeverageTable table) throws ServiceException {
        List<RiskGroupLeverageLoginView> riskGroupLeverageLoginViews = mapper.getLogin(table.getId(),table.getPlatform());
        // A null login list marks both languages completed without sending anything; an empty list
        // falls through instead, and each language is then marked completed below for having no
        // recipients.
        if(riskGroupLeverageLoginViews == null) {
            table.setEmailDelivery(Constants.MANAGER_COMPLETED_STATUS);
            table.setEmailDeliveryEn(Constants.MANAGER_COMPLETED_STATUS);
            return;
        }
        boolean webNoticeStats = false;
        // webNoticeStats records whether web notices were already issued; the flag is set to 1
        // here, before they are sent, so it is saved together with the rest of the row.
        if(table.getWebNoticeStatus() != null && table.getWebNoticeStatus().equals(1)) {
            webNoticeStats = true;
        } else {
            table.setWebNoticeStatus(1);
        }

        List<Long> enLogins = new ArrayList<>(riskGroupLeverageLoginViews.size());
        List<Long> cnLogins = new ArrayList<>(riskGroupLeverageLoginViews.size());

        Map<Long, Long> enCids = new HashMap<>(riskGroupLeverageLoginViews.size());
        Map<Long, Long> cnCids = new HashMap<>(riskGroupLeverageLoginViews.size());
        for(RiskGroupLeverageLoginView riskGroupLeverageLoginView : riskGroupLeverageLoginViews) {
            if("China".equals(riskGroupLeverageLoginView.getCountry())) {
                cnLogins.add(riskGroupLeverageLoginView.getLogin());
                // The customer-id maps are only filled on the first run, and an id already present
                // keeps its first login: logins 10 and 11 both for cid 7 leave 7 mapped to 10,
                // which later replaces V_LOGIN_V.
                if(!webNoticeStats && riskGroupLeverageLoginView.getCId() != null && !cnCids.keySet().contains(riskGroupLeverageLoginView.getCId())) {
                    cnCids.put(riskGroupLeverageLoginView.getCId(),riskGroupLeverageLoginView.getLogin());
                }
            } else {
                enLogins.add(riskGroupLeverageLoginView.getLogin());
                if(!webNoticeStats && riskGroupLeverageLoginView.getCId() != null && !enCids.keySet().contains(riskGroupLeverageLoginView.getCId())) {
                    enCids.put(riskGroupLeverageLoginView.getCId(),riskGroupLeverageLoginView.getLogin());
                }
            }
        }

        // Fills subject and content on the row when either language's body is blank; when the
        // group has no rules it marks both languages completed instead, which the pending checks
        // below then respect.
        getEmailTemplate(table);

        List<SendMailToManagerEntity> mailToManagerEntities = new ArrayList<>(2);

        // Only a pending language is sent, for Chinese here and the same way for English below.
        // The status becomes completed before the manager replies, and the EMAIL_SEND callback
        // later overwrites it with the reported outcome. The joined logins, e.g. "10,11", are
        // stored as the recipient list.
        if(Constants.MANAGER_PENDING_STATUS.equals(table.getEmailDelivery())) {
            if(cnLogins.size() <= 0) {
                table.setEmailDelivery(Constants.MANAGER_COMPLETED_STATUS);
            } else {
                table.setEmailDelivery(Constants.MANAGER_COMPLETED_STATUS);
                table.setNoticeUsers(StringUtils.join(cnLogins,","));
                SendMailToManagerEntity managerEntity = new SendMailToManagerEntity();
                managerEntity.setSerial(new StringBuilder(table.getSerial())
                        .append("_cn").toString());
                managerEntity.setSubject(table.getNoticeSubject());
                managerEntity.setContent(table.getNoticeContent());
                managerEntity.setLogins(cnLogins);
                mailToManagerEntities.add(managerEntity);
            }
        }

        if(Constants.MANAGER_PENDING_STATUS.equals(table.getEmailDeliveryEn())) {
            if(enLogins.size() <= 0) {
                table.setEmailDeliveryEn(Constants.MANAGER_COMPLETED_STATUS);
            } else {
                table.setEmailDeliveryEn(Constants.MANAGER_COMPLETED_STATUS);
                table.setNoticeUsersEn(StringUtils.join(enLogins,","));
                SendMailToManagerEntity managerEntity = new SendMailToManagerEntity();
                managerEntity.setSerial(new StringBuilder(table.getSerial())
                                        .append("_en").toString());
                managerEntity.setSubject(table.getNoticeSubjectEn());
                managerEntity.setContent(table.getNoticeContentEn());
                managerEntity.setLogins(enLogins);
                mailToManagerEntities.add(managerEntity);
            }
        }

        // Each language's mail goes to the manager, which answers on EMAIL_SEND_CALLBACK.
        for(SendMailToManagerEntity managerEntity : mailToManagerEntities) {
            managerEntity.setRouteType("EMAIL_SEND");
            // The queue name is the platform followed by _EMAIL_SEND, e.g. MT4_EMAIL_SEND, and the
            // body is the entity serialised as JSON.
            mqSendService.send(table.getPlatform() + "_EMAIL_SEND", JSON.toJSONString(managerEntity));
        }

        // Runs after getEmailTemplate so the web notices use the rendered subject and content.
        if(!webNoticeStats) {
            sendMqWebNoticeRecord(table, enCids, cnCids);
        }


    }

    /**
     * Sends one row's next leverage phase, chosen from its status pair. Start pending sends the
     * risk leverages with a _start serial and flag 1 for getLogins. Start completed with end
     * pending sends the normal leverages with an _end serial and flag 0. Either way that phase
     * moves to processing until the GROUP_LEVERAGE callback. Any other pair, or a group with no
     * rules, marks both phases completed and sends nothing.
     */
    private void sendMq(RiskGroupLeverageTable table) throws ServiceException {
        List<GroupLeverageUpdateSymbol> symbols = getSymbols(table, true);
        if(symbols == null) {
            table.setStartStatus(Constants.MANAGER_COMPLETED_STATUS);
            table.setEndStatus(Constants.MANAGER_COMPLETED_STATUS);
            return;
        }
        Integer start = 0;
        GroupLeverageUpdateToManagerEntity managerEntity = new GroupLeverageUpdateToManagerEntity();
        if(Constants.MANAGER_PENDING_STATUS.equals(table.getStartStatus())) {
            managerEntity.setSerial(new StringBuilder(table.getSerial())
                                        .append("_start").toString());
            table.setStartStatus(Constants.MANAGER_PROCESSING_STATUS);
            start = 1;
        } else if(Constants.MANAGER_COMPLETED_STATUS.equals(table.getStartStatus()) &&
                Constants.MANAGER_PENDING_STATUS.equals(table.getEndStatus())) {
            managerEntity.setSerial(new StringBuilder(table.getSerial())
                    .append("_end").toString());
            table.setEndStatus(Constants.MANAGER_PROCESSING_STATUS);
            start = 0;
        } else {
            table.setStartStatus(Constants.MANAGER_COMPLETED_STATUS);
            table.setEndStatus(Constants.MANAGER_COMPLETED_STATUS);
            return;
        }

        List<Long> logins = getLogins(table, start);
        managerEntity.setGroup(table.getGroupCode());
        managerEntity.setSymbols(symbols);
        managerEntity.setLogins(logins);
        // Only MT4 and MT5 map to a queue name; for any other platform no message is sent.
        String queueName = null;
        if("MT4".equals(table.getPlatform())) {
            queueName = "MT4_GROUP_LEVERAGE";
        } else if("MT5".equals(table.getPlatform())) {
            queueName = "MT5_GROUP_LEVERAGE";
        }
        managerEntity.setRouteType("GROUP_LEVERAGE");
        if(!Strings.isNullOrEmpty(queueName)) {
            mqSendService.send(queueName, JSON.toJSONString(managerEntity));
        }
    }

    /**
     * With requirePhase true, a status pair outside both phases returns null. With false, symbols are
     * still built, without a leverage, for the email text. Returns null when there are no rules.
     */
    private List<GroupLeverageUpdateSymbol> getSymbols(RiskGroupLeverageTable table, boolean requirePhase) throws ServiceException{
        List<RiskGroupLeverageRuleTable> ruleTables = ruleService.getAllByGroupLeverageId(table.getId());
        if(ruleTables != null && ruleTables.size() > 0) {
            List<GroupLeverageUpdateSymbol> symbols = new ArrayList<>(ruleTables.size());
            for(RiskGroupLeverageRuleTable ruleTable : ruleTables) {
                GroupLeverageUpdateSymbol groupLeverageUpdateSymbol = new GroupLeverageUpdateSymbol();
                groupLeverageUpdateSymbol.setSymbol(ruleTable.getSymbol());
                // The leverage per rule follows the same phase test as sendMq: risk leverage for
                // the start phase, normal leverage for the end phase. Both values are also copied
                // onto the symbol so the email body can read them.
                if(Constants.MANAGER_PENDING_STATUS.equals(table.getStartStatus())) {
                    groupLeverageUpdateSymbol.setLeverage(ruleTable.getRiskLeverage());
                } else if(Constants.MANAGER_COMPLETED_STATUS.equals(table.getStartStatus()) &&
                        Constants.MANAGER_PENDING_STATUS.equals(table.getEndStatus())) {
                    groupLeverageUpdateSymbol.setLeverage(ruleTable.getNormalLeverage());
                } else {
                    // The status pair is the same for every rule, so with requirePhase true this
                    // returns null at the first rule, before any symbol is kept.
                    if(requirePhase) {
                        return null;
                    }
                }
                groupLeverageUpdateSymbol.setRiskLeverage(ruleTable.getRiskLeverage());
                groupLeverageUpdateSymbol.setNormalLeverage(ruleTable.getNormalLeverage());
                symbols.add(groupLeverageUpdateSymbol);
            }
            return symbols;
        }
        return null;
    }

    private List<Long> getLogins(RiskGroupLeverageTable table, Integer start) throws ServiceException{
        // The query is narrowed by row, platform, the forex symbol and the phase flag, which is 1
        // for start and 0 for end when called from sendMq; an empty result becomes null.
        List<RiskGroupLeverageLoginView> riskGroupLeverageLoginViews = mapper.getLoginBySymbol(table.getId(),table.getPlatform(),FOREIGN_EXCHANGE,start);
        if(riskGroupLeverageLoginViews != null && riskGroupLeverageLoginViews.size() > 0) {
            List<Long> logins = new ArrayList<>(riskGroupLeverageLoginViews.size());
            for(RiskGroupLeverageLoginView riskGroupLeverageLoginView : riskGroupLeverageLoginViews) {
                logins.add(riskGroupLeverageLoginView.getLogin());
            }
            return logins;
        }
        return null;
    }

    private void getEmailTemplate(RiskGroupLeverageTable table) throws ServiceException {
        // Renders only when either body is blank, and then overwrites both languages' subject and
        // content, so a row with both bodies filled is sent as stored.
        if(Strings.isNullOrEmpty(table.getNoticeContentEn()) || Strings.isNullOrEmpty(table.getNoticeContent())) {
            List<GroupLeverageUpdateSymbol> symbols = getSymbols(table, false);
            if(symbols == null) {
                table.setEmailDeliveryEn(Constants.MANAGER_COMPLETED_STATUS);
                table.setEmailDelivery(Constants.MANAGER_COMPLETED_STATUS);
                return;
            }
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder stringBuilderEn = new StringBuilder();
            // Each rule becomes one HTML paragraph per language showing its risk leverage: a forex
            // rule with risk leverage 100 gives FX：1:100 in the English body, with a full-width
            // colon, and FX:1:100 in the Chinese body.
            for(GroupLeverageUpdateSymbol Symbol : symbols) {
                if(FOREIGN_EXCHANGE.equals(Symbol.getSymbol())) {
                    stringBuilderEn.append("<p style=\"margin: 0px\"><font color=\"#555555\" face=\"sans-serif\" size=\"2\"  style=\"margin-left: 28px; \">");
                    stringBuilderEn.append("FX：");
                    stringBuilderEn.append(new StringBuilder("1:").append(Symbol.getRiskLeverage()));
                    stringBuilderEn.append("</font></p>");

                    stringBuilder.append("<p style=\"margin: 0px\"><font color=\"#555555\" face=\"sans-serif\" size=\"2\"  style=\"margin-left: 28px; \">");
                    stringBuilder.append("FX:");
                    stringBuilder.append(new StringBuilder("1:").append(Symbol.getRiskLeverage()));
                    stringBuilder.append("</font></p>");
                } else {
                    // Other symbols are shown with every lowercase s removed, e.g. GOLDs becomes
                    // GOLD.
                    String symbol = Symbol.getSymbol().replace("s","");
                    stringBuilderEn.append("<p style=\"margin: 0px\"><font color=\"#555555\" face=\"sans-serif\" size=\"2\" style=\"margin-left: 28px; \">");
                    stringBuilderEn.append(symbol);
                    stringBuilderEn.append(new StringBuilder("：1:").append(Symbol.getRiskLeverage()));
                    stringBuilderEn.append("<br></font></p>");

                    stringBuilder.append("<p style=\"margin: 0px\"><font color=\"#555555\" face=\"sans-serif\" size=\"2\"  style=\"margin-left: 28px; \">");
                    stringBuilder.append(symbol);
                    stringBuilder.append(new StringBuilder(":1:").append(Symbol.getRiskLeverage()));
                    stringBuilder.append("</font></p>");
                }

            }

            // Both templates share the time placeholders; V_CONTENT_V is put again inside the
            // loop, so each template gets its own language's list. V_LOGIN_V is not in this map
            // and is replaced later by sendMqWebNoticeRecord.
            Map<String, String> map = new HashMap<>(3);
            map.put("V_START_TIME_V", DateUtil.formatTime(table.getStartTime()));
            map.put("V_END_TIME_V",DateUtil.formatTime(table.getEndTime()));
            List<String> codes = new ArrayList<>(2);
            codes.add("UPDATE_MANAGER_GROUP_LEVERAGE_CN");
            codes.add("UPDATE_MANAGER_GROUP_LEVERAGE_EN");
            List<SysEmailTemplateTable> sysEmailTemplateTables = emailTemplateService.getAllByCodeIn(codes);
            // Templates are matched by code, so their order does not matter; a missing template
            // leaves that language's subject and content unchanged.
            for(SysEmailTemplateTable sysEmailTemplateTable : sysEmailTemplateTables) {
                if("UPDATE_MANAGER_GROUP_LEVERAGE_CN".equals(sysEmailTemplateTable.getCode())) {
                    table.setNoticeSubject(sysEmailTemplateTable.getSubject());
                    map.put("V_CONTENT_V",stringBuilder.toString());
                    String content = TemplateUtil.replace(sysEmailTemplateTable.getContent(),map);
                    table.setNoticeContent(content);
                }
                if("UPDATE_MANAGER_GROUP_LEVERAGE_EN".equals(sysEmailTemplateTable.getCode())) {
                    table.setNoticeSubjectEn(sysEmailTemplateTable.getSubject());
                    map.put("V_CONTENT_V",stringBuilderEn.toString());
                    String content = TemplateUtil.replace(sysEmailTemplateTable.getContent(),map);
                    table.setNoticeContentEn(content);
                }
            }
        }
    }

    /**
     * Queues one web-notice record per customer id, English map first, with V_LOGIN_V in subject
     * and content replaced by the login stored for that id, e.g. cid 7 mapped to login 10 gets 10.
     * The raw subject is set first, so it still travels when blank; content stays unset when
     * blank.
     */
    private void sendMqWebNoticeRecord(RiskGroupLeverageTable table, Map<Long, Long> enCids, Map<Long, Long> cnCids) {
        if(enCids.size() > 0) {
            enCids.forEach((k, v) -> {
                SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
                sysEmailSendEntity.setSubject(table.getNoticeSubjectEn());

                if(!Strings.isNullOrEmpty(table.getNoticeContentEn())) {
                    sysEmailSendEntity.setContent(table.getNoticeContentEn().replace("V_LOGIN_V", String.valueOf(v)));
                }

                if(!Strings.isNullOrEmpty(table.getNoticeSubjectEn())) {
                    sysEmailSendEntity.setSubject(table.getNoticeSubjectEn().replace("V_LOGIN_V", String.valueOf(v)));
                }
                WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(sysEmailSendEntity, k);
                mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);
            });
        }
        if(cnCids.size() > 0) {
            cnCids.forEach((k, v) -> {
                SysEmailSendEntity sysEmailSendEntity = new SysEmailSendEntity();
                sysEmailSendEntity.setSubject(table.getNoticeSubject());

                if(!Strings.isNullOrEmpty(table.getNoticeContent())) {
                    sysEmailSendEntity.setContent(table.getNoticeContent().replace("V_LOGIN_V", String.valueOf(v)));
                }

                if(!Strings.isNullOrEmpty(table.getNoticeSubject())) {
                    sysEmailSendEntity.setSubject(table.getNoticeSubject().replace("V_LOGIN_V", String.valueOf(v)));
                }
                WebNoticeRecordAndEmailMqEntity mqEntity = new WebNoticeRecordAndEmailMqEntity(sysEmailSendEntity, k);
                mqSendService.send("WEB_NOTICE_PUT_RECORD", mqEntity);
            });
        }
    }
}
