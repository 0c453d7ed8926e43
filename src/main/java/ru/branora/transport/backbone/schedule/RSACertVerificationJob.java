/*
 * Periodically checks the certificate held by KeyMaster with CrlChecker. When the check reports
 * revocation, the certificate serial number is saved to the config repository under
 * rsa.cert.revoked. The bean is created only when rsa.crl.disable is present and equal to false.
 */
package ru.branora.transport.backbone.schedule;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.branora.transport.persist.domain.config.Config;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.pki.crl.CrlChecker;
import ru.branora.transport.pki.key.KeyMaster;

/**
 * По расписанию проверяет используемый RSA сертификат по CRL.
 * Создаётся только при rsa.crl.disable=false.
 */
@Component
@ConditionalOnProperty(value = "rsa.crl.disable", matchIfMissing = false, havingValue = "false")
public class RSACertVerificationJob {

	private static final Logger log = LoggerFactory.getLogger(RSACertVerificationJob.class);

	/**
	 * Revocation is detected by comparing exception text with this constant.
	 */
	private static final String RSA_CERT_REVOKED = "Используемый сертификат отозван";

	@Autowired
	KeyMaster keyMaster;

	@Autowired
	ConfigRepository configRepository;


	/**
	 * Проверка RSA сертификата по CRL
	 */
	@Scheduled(fixedDelayString = "${rsa.cert.verification.fixed.delay.in.milliseconds:18000000}")
	private void checkRsaCertificate() {
		// Catching Throwable around the whole body means no failure leaves the scheduled method;
		// it is only logged. With the default delay of 18000000 ms, each check starts five hours
		// after the previous one finishes.
		try {
			log.debug("Начало задачи проверки RSA сертификата");
			X509Certificate cert = keyMaster.getCertificate();
			if (cert == null) {
				log.warn("Проверка RSA сертификата отменена: сертификат не найден");
				return;
			}
			try {
				CrlChecker.check(cert);
			} catch (IllegalStateException cre) {
				// Only an exact message match is treated as revocation; any other
				// IllegalStateException ends the check with no record and no log entry.
				if (RSA_CERT_REVOKED.equals(cre.getMessage())) {
					configRepository.save(new Config("rsa.cert.revoked", keyMaster.getCertificate().getSerialNumber().toString()));
				}
			} catch (Exception e) {
				// Any other CRL check failure is logged as a warning, and the run still ends
				// normally.
				log.warn("Ошибка проверки CRL", e);
			}
			log.debug("Завершение задачи проверки RSA сертификата.");
		} catch (Throwable t) {
			log.error("Ошибка выполнения задачи проверки RSA сертификата.", t);
		}
	}
}
