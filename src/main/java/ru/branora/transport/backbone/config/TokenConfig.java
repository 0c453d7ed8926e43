package ru.branora.transport.backbone.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.branora.transport.backbone.token.TokenDbConfig;
import ru.branora.transport.crypto.CryptographerConfig;
import ru.branora.transport.pki.key.KeyMasterConfig;

@Configuration
public class TokenConfig {

    private final static Logger log = LoggerFactory.getLogger(TokenConfig.class);

    private final TokenDbConfig tokenDbConfig;

    @Bean
    public KeyMasterConfig keyMasterConfig(
    ) {
        log.debug("Инициализация KeyMasterConfig");

        return KeyMasterConfig.builder()
                .keyStorePassword(tokenDbConfig.getKeyStorePasswordRsa())
                .keyPassword(tokenDbConfig.getKeyPasswordRsa())
                .libraryPath(tokenDbConfig.getLibraryPathRsa())
                .participantId(tokenDbConfig.getFsrarId())
                .build();
    }

    @Bean
    public CryptographerConfig cryptographerConfig(
    ) {
        log.debug("Инициализация CryptographerConfig");

        return CryptographerConfig.builder()
                .keyStorePassword(tokenDbConfig.getKeyStorePasswordGost())
                .keyPassword(tokenDbConfig.getKeyPasswordGost())
                .libraryPath(tokenDbConfig.getLibraryPathGost())
                .rsaLibraryPath(tokenDbConfig.getLibraryPathRsa())
                .build();
    }

    public TokenConfig(TokenDbConfig tokenDbConfig) {
        this.tokenDbConfig = tokenDbConfig;
    }
}
