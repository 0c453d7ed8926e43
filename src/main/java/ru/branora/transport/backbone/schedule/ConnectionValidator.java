/*
 * Checks the key held by KeyMaster and, when it fails, reloads it and rebuilds the REST client so
 * later requests use the new key. Both entry points share one reload, verify, reinitialize
 * sequence and report any failure as an IOException.
 */
package ru.branora.transport.backbone.schedule;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.rest.sender.RestTemplateWrapper;

@Component
public class ConnectionValidator {

	private final static Logger log = LoggerFactory.getLogger(ConnectionValidator.class);

	final KeyMaster keyMaster;
	final RestTemplateWrapper restTemplateWrapper;

	/**
	 * Reloads only when the current key fails its check. A passing key leaves KeyMaster and the
	 * REST client untouched.
	 */
	public final void checkKey() throws IOException {
		log.debug("Проверка ключа");
		try {
			if (!keyMaster.checkKey(false)) {
				verifyAndRefresh();
			}
		} catch (Exception e) {
			throw new IOException("Ошибка при проверке ключа", e);
		}
	}

	/**
	 * Unlike checkKey, this always reloads and reinitializes, whatever the current key state.
	 */
	public final void reinitSsl() throws IOException {
		log.debug("Переинициализация SSL");
		try {
			verifyAndRefresh();
		} catch (Exception e) {
			throw new IOException("Ошибка при проверке ключа", e);
		}
	}

	/**
	 * The REST client is reinitialized only after the reloaded key passes its check. On failure
	 * this throws first, so the client is never rebuilt around a failing key.
	 */
	private void verifyAndRefresh() throws IOException {
		keyMaster.reload();
		if (!keyMaster.checkKey(false))
			throw new IOException("Ошибка при проверке ключа");
		restTemplateWrapper.reinitialize();
	}

	public ConnectionValidator(KeyMaster keyMaster, RestTemplateWrapper restTemplateWrapper) {
		this.keyMaster = keyMaster;
		this.restTemplateWrapper = restTemplateWrapper;
	}
}
