/*
 * Quartz job that, on each trigger, pushes pending documents through the publisher and then pulls
 * incoming documents through the receiver. It does this unless exchange is switched off by
 * configuration or refreshTokenState returns false. @DisallowConcurrentExecution stops Quartz from
 * starting this job detail again while a run is still executing, so one send and receive cycle
 * never overlaps the next. Within a run, sending always comes before receiving, and two
 * independent flags choose the receive channels.
 */
package ru.branora.transport.backbone.schedule;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.service.TokenService;

@DisallowConcurrentExecution
@Component
public class WSExchangeJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(WSExchangeJob.class);

    @Autowired
    private Publisher publisher;
    @Autowired
    private Receiver receiver;
    @Autowired
    private TokenService tokenService;

    /**
     * Checked before the token service is touched, so a disabled exchange only writes the debug
     * line.
     */
    @Value("${exchange.disabled:false}")
    boolean exchangeDisabled;

    @Value("${offline.protocol.rest:true}")
    boolean useREST;

    @Value("${offline.protocol.ws:true}")
    boolean useWS;

    @Override
    public void execute(final JobExecutionContext jobExecutionContext) {
        log.debug("Выполнение задачи {}", jobExecutionContext.getJobDetail().getDescription());

        if (exchangeDisabled) {
            log.debug("Задача обмена документами отключена.");
            return;
        }

        // A false result ends the run before any send or receive. A null id only changes which
        // info message is written, not the outcome.
        if (!tokenService.refreshTokenState()) {
            if (tokenService.getFsrarId() == null) {
                log.info("Задача обмена документами отменена. Необходимо сгенерировать RSA");
            } else {
                log.info("Задача обмена документами отменена. Ошибка работы RSA");
            }
            return;
        }

        log.info("Начало задачи обмена документами с сервером ЕГАИС по расписанию");

        // There is no catch here, so an exception from the publisher leaves execute and the
        // receive step is skipped for this run.
        sendDocuments();
        receiveDocuments();

        System.gc();
        System.gc();

        log.info(
            "Завершение задачи обмена документами с сервером ЕГАИС по расписанию");
    }

    private void sendDocuments() {
        log.info("Отправка данных на сервер ЕГАИС по расписанию");
        publisher.sendAllDocuments();
        log.info(
            "Завершение задачи отправки документов на сервера ЕГАИС по расписанию");
    }

    private void receiveDocuments() {
        log.info("Получение документов с сервера ЕГАИС по расписанию");
        // Both flags default to true, and then REST downloads run first, followed by
        // downloadDocuments. With both false, the receive step only writes its two log lines.
        if (useREST) {
            receiver.downloadRestDocuments();
        }
        if (useWS) {
            receiver.downloadDocuments();
        }
        log.info(
            "Завершение задачи получения документов с сервера ЕГАИС по расписанию");
    }
}
