package ru.branora.transport.crypto;

import lombok.Builder;
import lombok.Getter;

/**
 * Стартовые параметры ГОСТ хранилища.
 * В режиме token libraryPath - PKCS#11 библиотека (если пусто - rsaLibraryPath), в режиме file - путь к файлу PKCS12.
 */
@Getter
@Builder
public class CryptographerConfig {

    private final String keyStorePassword;
    private final String keyPassword;
    private final String libraryPath;
    private final String rsaLibraryPath;
}
