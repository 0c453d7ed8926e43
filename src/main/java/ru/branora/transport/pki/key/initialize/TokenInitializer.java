package ru.branora.transport.pki.key.initialize;

import java.io.File;
import java.io.IOException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.stereotype.Component;

/**
 * Определение PKCS#11 библиотеки токена и паролей по умолчанию (только Windows,
 * вызывается при crypto.mode=token и пустом rsa.library.path).
 */
@Slf4j
@Getter
@Component
public class TokenInitializer {

    /**
     * Библиотека, PIN RSA, PIN ГОСТ - по умолчанию для поддерживаемых токенов
     */
    private static final String[][] KNOWN_TOKENS = {
            {"rtPKCS11ECP.dll", "12345678", "12345678"},
            {"jcPKCS11-2.dll", "11111111", "0987654321"},
    };

    private String libraryPathRsa;
    private String keyStorePasswordRsa;
    private String keyPasswordRsa;
    private String libraryPathGost;
    private String keyStorePasswordGost;
    private String keyPasswordGost;

    public void initialize() throws ConfigurationException, IOException {
        File system32 = new File(System.getenv().getOrDefault("SystemRoot", "C:\\Windows"), "System32");
        for (String[] token : KNOWN_TOKENS) {
            File library = new File(system32, token[0]);
            if (library.isFile()) {
                log.info("Найдена библиотека токена {}", library);
                libraryPathRsa = library.getCanonicalPath();
                libraryPathGost = libraryPathRsa;
                keyStorePasswordRsa = token[1];
                keyPasswordRsa = token[1];
                keyStorePasswordGost = token[2];
                keyPasswordGost = token[2];
                return;
            }
        }
        throw new ConfigurationException("Не найдена PKCS#11 библиотека токена в " + system32);
    }
}
