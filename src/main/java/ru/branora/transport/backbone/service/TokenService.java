/*
 * Keeps the FSRAR_ID and token passwords in the stored token configuration in step with the RSA
 * key master and the GOST cryptographer. Password updates write the value to the stored
 * configuration first, then to the live component, then reload it. RSA changes are also validated
 * through refreshTokenState before the REST client is reloaded. The startup sync and
 * refreshTokenState copy the FSRAR_ID between the stored configuration and the key master when one
 * side is empty.
 */
package ru.branora.transport.backbone.service;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.http.domain.v2.settings.token.Token;
import ru.branora.transport.backbone.token.TokenDbConfig;
import ru.branora.transport.crypto.Cryptographer;
import ru.branora.transport.pki.key.KeyMaster;
import ru.branora.transport.rest.sender.RestTemplateWrapper;

/**
 * Состояние токена, смена паролей токена и FSRAR_ID.
 */
@AllArgsConstructor
@Data
@Component
@Slf4j
public class TokenService {

	private final TokenDbConfig tokenDbConfig;
	private final KeyMaster keyMaster;
	private final Cryptographer cryptographer;
	private final RestTemplateWrapper restTemplateWrapper;

	/**
	 * Runs once after injection. Nothing happens when the token has no FSRAR_ID or both values
	 * match, and an empty stored value is filled from the token. A conflicting stored value is
	 * only logged, so startup continues.
	 */
	@PostConstruct
	private void syncFsrarIdWithToken() {
		String fsrarIdDb = tokenDbConfig.getFsrarId();
		String fsrarIdToken = keyMaster.getFsrarIdFromToken();
		if (fsrarIdToken == null || fsrarIdToken.equals(fsrarIdDb)) {
			return; // всё норм
		}
		if (fsrarIdDb == null) {
			// пустой fsrarId в локальной конфигурации - можно инициализировать из токена
			tokenDbConfig.setFsrarId(fsrarIdToken);
			keyMaster.setFsrarId(fsrarIdToken);
		} else {
			log.error("FSRAR_ID (CN RSA сертификата) на используемом ключе не соответствует FSRAR_ID первичной инициализации УТМ.");
		}
	}

	/**
	 * The new password is persisted before validation. A failed check therefore leaves it stored
	 * and throws without reloading the REST client.
	 */
	public final void updateRsaKeyStorePassword(String keyStorePasswordRsa) {
		tokenDbConfig.setKeyStorePasswordRsa(keyStorePasswordRsa);
		keyMaster.setKeyStorePasswordRsa(keyStorePasswordRsa);
		keyMaster.reload();
		boolean checkOk = refreshTokenState();
		if (!checkOk) {
			throw new IllegalStateException("Ошибка обновления пароля RSA KeyStore");
		}
		restTemplateWrapper.reload();
	}

	public final void updateRsaKeyPassword(String keyPasswordRsa) {
		tokenDbConfig.setKeyPasswordRsa(keyPasswordRsa);
		keyMaster.setKeyPasswordRsa(keyPasswordRsa);
		keyMaster.reload();
		boolean checkOk = refreshTokenState();
		if (!checkOk) {
			throw new IllegalStateException("Ошибка обновления пароля RSA Key");
		}
		restTemplateWrapper.reload();
	}

	/**
	 * GOST changes go to the cryptographer only and run no key check, unlike the RSA updates.
	 */
	public final void updateGostKeyStorePassword(String keyStorePasswordGost) {
		tokenDbConfig.setKeyStorePasswordGost(keyStorePasswordGost);
		cryptographer.setKeyStorePassword(keyStorePasswordGost);
		cryptographer.reload();
	}

	public final void updateGostKeyPassword(String keyPasswordGost) {
		tokenDbConfig.setKeyPasswordGost(keyPasswordGost);
		cryptographer.setKeyPassword(keyPasswordGost);
		cryptographer.reload();
	}

	public final void setFsrarIdIfAbsent(String fsrarId) {
		if (tokenDbConfig.getFsrarId() == null && fsrarId != null) {
			tokenDbConfig.setFsrarId(fsrarId);
			keyMaster.setFsrarId(fsrarId);
		}
	}

	public final String getFsrarId() {
		return tokenDbConfig.getFsrarId();
	}

	/**
	 * The certificate check comes first, so a missing certificate is reported before any FSRAR_ID
	 * mismatch.
	 */
	public final void verifyCertificates() {
		if (keyMaster.isCertificateMissing()) {
			throw new IllegalStateException("Отсутствует RSA сертификат");
		}
		if (!keyMaster.hasMatchingFsrarId()) {
			throw new IllegalStateException("FSRAR_ID (CN RSA сертификата) на используемом ключе не соответствует FSRAR_ID первичной инициализации УТМ.");
		}
	}

	public final boolean isRsaCertificateMissing() {
		return keyMaster.isCertificateMissing();
	}

	public final boolean isFsrarIdValid() {
		return keyMaster.hasMatchingFsrarId();
	}

	/**
	 * Returns false at once if the key check fails. Otherwise it fills the stored FSRAR_ID from
	 * the token when absent, then the key master's value from storage when absent, and reports
	 * whether they match.
	 */
	public final boolean refreshTokenState() {
		boolean checkSuccess = keyMaster.checkKey(true);
		if (!checkSuccess) return false;

		if (keyMaster.getFsrarIdFromToken() != null && tokenDbConfig.getFsrarId() == null) {
			tokenDbConfig.setFsrarId(keyMaster.getFsrarIdFromToken());
			keyMaster.setFsrarId(keyMaster.getFsrarIdFromToken());
		}

		if (keyMaster.getFsrarId() == null && tokenDbConfig.getFsrarId() != null) {
			keyMaster.setFsrarId(tokenDbConfig.getFsrarId());
		}

		return keyMaster.hasMatchingFsrarId();
	}

	/**
	 * Passwords are replaced by fixed mask strings; only the library paths and the FSRAR_ID come
	 * from the stored configuration.
	 */
	public final Token getToken() {
		return new Token("********", "********", tokenDbConfig.getLibraryPathRsa(),
				"********", "********", tokenDbConfig.getLibraryPathGost(), tokenDbConfig.getFsrarId());
	}

}
