/*
 * Signs byte arrays and files through the crypto wrapper and exposes its certificate. Each sign
 * method makes one attempt; on any Throwable it logs the error, asks the key master to check the
 * key, and then either throws IllegalStateException when that check fails or makes exactly one
 * more signing attempt. A failure of that second attempt propagates to the caller.
 */
package ru.branora.transport.backbone.service;

import java.io.File;
import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import ru.branora.transport.crypto.CryptographerWrapper;
import ru.branora.transport.crypto.SignResult;
import ru.branora.transport.pki.key.KeyMaster;

/**
 * Подпись данных и файлов.
 * Дополнительно: повторная попытка после проверки ключа.
 */
@AllArgsConstructor
@Data
@Component
@Slf4j
public class SignService {

	final CryptographerWrapper cryptographerWrapper;
	final KeyMaster keyMaster;

	public final SignResult signData(byte[] data) {
		try {
			return cryptographerWrapper.sign(data, false);
		} catch (Throwable e) {
			log.error("Ошибка подписи", e);
			// The first exception is only logged. The caller sees either the key-check failure or
			// the outcome of the retry.
			boolean checkOk = keyMaster.checkKey(true);
			if (!checkOk) {
				throw new IllegalStateException("Ошибка при проверке ключа");
			} else {
				log.error("Вторая попытка подписать документ");
				return cryptographerWrapper.sign(data, false);
			}
		}
	}

	public final SignResult signFile(File file) {
		try {
			return cryptographerWrapper.sign(file, false);
		} catch (Throwable e) {
			log.error("Ошибка подписи", e);
			boolean checkOk = keyMaster.checkKey(true);
			if (!checkOk) {
				throw new IllegalStateException("Ошибка при проверке ключа");
			} else {
				log.error("Вторая попытка подписать документ");
				return cryptographerWrapper.sign(file, false);
			}
		}
	}

	public final X509Certificate getCertificate() {
		return cryptographerWrapper.getCertificate();
	}

}
