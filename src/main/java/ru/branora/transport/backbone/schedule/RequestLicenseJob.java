/*
 * Creates a license status request on a schedule, but only when the job is enabled and no earlier
 * request is still waiting to be sent or answered. It also requires the KeyMaster key to be usable
 * and ready. Runs are serialised by a lock. Every failure is logged rather than thrown, so the
 * scheduler keeps calling the method.
 */
package ru.branora.transport.backbone.schedule;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.validate.license.LicenseSupervision;

@Component
public class RequestLicenseJob {

    private static final Logger log = LoggerFactory.getLogger(RequestLicenseJob.class);

    @Autowired
    private LicenseSupervision licenseSupervision;

    @Autowired
    private KeyMaster keyMaster;

    /**
     * Held for the whole run, so two runs never create requests at once; lock() waits for a
     * running job instead of skipping, and the finally block releases it on every early return.
     */
    private Lock lock = new ReentrantLock();

    @Value("${request.license.enable:true}")
    boolean requestLicenseEnable;

    @Scheduled(fixedDelayString = "${request.license.period:86400000}")
    public void runLicenseRequest() {
        // The job is disabled if the property is false or the system property
        // str.develope.mode.enable is exactly "true". This check happens before the lock is taken.
        if (!requestLicenseEnable || "true".equals(System.getProperty("str.develope.mode.enable"))) {
            log.warn("Задача запроса статуса лицензии отключена.");
            return;
        }
        lock.lock();
        try {
            log.debug("Начало задачи создания запроса статуса лицензии.");
            if (licenseSupervision.hasUnsentRequests()) {
                log.debug("В БД есть неотправленные запросы. Новый запрос не нужен.");
                return;
            } else if (licenseSupervision.hasPendingRequests()) {
                log.debug("В БД есть отправленные запросы, на которые еще не получен ответ. Новый запрос не нужен.");
                return;
            }
            // The key is checked only after both request checks, so a key problem is logged only
            // when a new request would actually be created.
            if (keyMaster.isKeyUnusable() || !keyMaster.isKeyReady()) {
                log.warn("Задача запроса статуса лицензии отменена.");
                return;
            }
            log.info("Запуск задачи создания запроса статуса лицензии.");
            licenseSupervision.createLicenseRequest();
            log.info("Завершение задачи создания запроса статуса лицензии.");

        } catch (Throwable t) {
            log.error("Ошибка выполнения задачи создания запроса статуса лицензии.", t);
        } finally {
            lock.unlock();
        }
    }
}
