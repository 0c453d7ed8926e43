package ru.branora.transport.pki.key;

import lombok.Builder;
import lombok.Getter;

/**
 * Стартовые параметры RSA хранилища.
 * libraryPath - PKCS#11 библиотека (crypto.mode=token) или файл PKCS12 (crypto.mode=file);
 * participantId - FSRAR_ID первичной инициализации (может быть null).
 */
@Getter
@Builder
public class KeyMasterConfig {

    private final String keyStorePassword;
    private final String keyPassword;
    private final String libraryPath;
    private final String participantId;
}
