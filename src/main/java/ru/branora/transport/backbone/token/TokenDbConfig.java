/*
 * Resolves the RSA and GOST keystore passwords, key passwords, native library paths and an fsrarid
 * value once at startup, and keeps them in fields for other beans to read. loadConfig runs after
 * Spring has injected the constructor dependencies and the @Value properties. In token mode with a
 * blank RSA library path, it first asks TokenInitializer for all six values, on Windows only. Each
 * password then comes either from a non-blank property, which is saved into ConfigRepository and
 * blanked in AppConfig, or from the repository row with the same key. The public set methods
 * update a field and persist it under the same key that loadConfig reads back.
 */
package ru.branora.transport.backbone.token;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.branora.transport.config.AppConfig;
import ru.branora.transport.persist.domain.config.Config;
import ru.branora.transport.persist.repository.ConfigRepository;
import ru.branora.transport.pki.key.initialize.TokenInitializer;

/**
 * Загрузка параметров токена из БД.
 */
@Component
public class TokenDbConfig {
    private static final Logger log = LoggerFactory.getLogger(TokenDbConfig.class);

    private final ConfigRepository configRepository;
    private final AppConfig appConfig;
    private final TokenInitializer tokenInitializer;

    /**
     * Defaults to "token"; only that exact value makes a blank RSA library path trigger token
     * detection or a startup failure.
     */
    @Value("${crypto.mode:token}")
    private String mode;

    /**
     * The four password properties and the two path properties default to null when absent, which
     * isBlank and isNotBlank treat like an empty string.
     */
    @Value("${crypto.lib.pki.keystorePassword:#{null}}")
    private String keyStorePasswordRsa;

    @Value("${crypto.lib.pki.keyPassword:#{null}}")
    private String keyPasswordRsa;

    @Value("${rsa.library.path:#{null}}")
    private String libraryPathRsa;

    @Value("${crypto.lib.gost.keystorePassword:#{null}}")
    private String keyStorePasswordGost;

    @Value("${crypto.lib.gost.keyPassword:#{null}}")
    private String keyPasswordGost;

    @Value("${gost.pkcs11.library.path:#{null}}")
    private String libraryPathGost;

    /**
     * Not injected from properties; it is set only from the repository row "fsrarid" or through
     * setFsrarId, and stays null if neither happens.
     */
    private String fsrarId;


    /**
     * Runs once after injection, and any exception it throws aborts creation of this bean. The RSA
     * keystore password must be resolved before the RSA key password, and likewise for GOST,
     * because each key password falls back to whatever keystore password the field holds at that
     * point.
     */
    @PostConstruct
    private void loadConfig() throws ConfigurationException, IOException {
        // Non-Windows systems fail here with IllegalStateException. On Windows the detected values
        // overwrite the password fields, so the non-blank branches below then save them to the
        // repository.
        if (isBlank(libraryPathRsa) && mode.equals("token")) {
            if (SystemUtils.IS_OS_WINDOWS) {
                initTokenLibrary();
            } else {
                throw new IllegalStateException("rsa.library.path in transport.properties is empty");
            }
        }

        if (isNotBlank(keyStorePasswordRsa)) {
            setKeyStorePasswordRsa(keyStorePasswordRsa);

            // Once the property value has been stored in the repository, the AppConfig copy is
            // overwritten with an empty string, so the password is kept in the repository rather
            // than in the property.
            appConfig.setProperty("crypto.lib.pki.keystorePassword", "");
        } else {
            // With no property value the repository row is mandatory; a missing row stops startup
            // with an exception naming the property to fill in.
            assignKeyStorePasswordRsa(configRepository.findById("crypto.lib.pki.keystorePassword")
                    .orElseThrow(() -> new IllegalStateException("Отсутствует пароль RSA KeyStore: config/transport.properties -> crypto.lib.pki.keystorePassword"))
                    .getConfigValue());
        }

        if (isNotBlank(keyPasswordRsa)) {
            setKeyPasswordRsa(keyPasswordRsa);

            appConfig.setProperty("crypto.lib.pki.keyPassword", "");
        } else {
            // The key password is optional: it first takes the keystore password resolved above
            // and is replaced only if the repository has its own row. Example: keystorePassword
            // "abc" from properties and no keyPassword row gives keyPasswordRsa "abc", and nothing
            // is saved for the key password.
            assignKeyPasswordRsa(keyStorePasswordRsa);

            configRepository.findById("crypto.lib.pki.keyPassword")
                    .ifPresent(config -> assignKeyPasswordRsa(config.getConfigValue()));
        }

        //GOST
        if (isNotBlank(keyStorePasswordGost)) {
            // Same rules as the RSA block: a non-blank property is persisted and then blanked in
            // AppConfig, otherwise the repository row must exist.
            setKeyStorePasswordGost(keyStorePasswordGost);

            appConfig.setProperty("crypto.lib.gost.keystorePassword", "");
        } else {
            assignKeyStorePasswordGost(configRepository.findById("crypto.lib.gost.keystorePassword")
                    .orElseThrow(() -> new IllegalStateException("Отсутствует пароль GOST KeyStore: config/transport.properties -> crypto.lib.gost.keystorePassword"))
                    .getConfigValue());
        }

        if (isNotBlank(keyPasswordGost)) {
            setKeyPasswordGost(keyPasswordGost);

            appConfig.setProperty("crypto.lib.gost.keyPassword", "");
        } else {
            // Falls back to the GOST keystore password just as the RSA key password does, and is
            // overridden by a repository row when one exists.
            assignKeyPasswordGost(keyStorePasswordGost);

            configRepository.findById("crypto.lib.gost.keyPassword")
                    .ifPresent(config -> assignKeyPasswordGost(config.getConfigValue()));
        }

        // A missing "fsrarid" row is not an error; the field simply keeps its current value.
        configRepository.findById("fsrarid")
                .ifPresent(config -> assignFsrarId(config.getConfigValue()));

    }

    /**
     * Calls initialize before reading any getter, since all six values are read from the
     * initializer afterwards. Library paths found here are assigned only to fields and are not
     * saved to the repository. The Windows check repeats the caller's, so a call on another system
     * also fails.
     */
    private void initTokenLibrary() throws ConfigurationException, IOException {
        if (SystemUtils.IS_OS_WINDOWS) {
            log.info("Запуск процесса определения библиотеки");
            tokenInitializer.initialize();
            assignLibraryPathRsa(tokenInitializer.getLibraryPathRsa());
            assignKeyStorePasswordRsa(tokenInitializer.getKeyStorePasswordRsa());
            assignKeyPasswordRsa(tokenInitializer.getKeyPasswordRsa());
            assignLibraryPathGost(tokenInitializer.getLibraryPathGost());
            assignKeyStorePasswordGost(tokenInitializer.getKeyStorePasswordGost());
            assignKeyPasswordGost(tokenInitializer.getKeyPasswordGost());

        } else {
            throw new IllegalStateException("rsa.library.path in transport.properties is empty");
        }
    }

    /**
     * Public setters change the in-memory value and save it under the same key that loadConfig
     * reads. A later start without the property therefore picks the value up from the repository.
     */
    public final void setKeyStorePasswordRsa(String keyStorePasswordRsa) {
        assignKeyStorePasswordRsa(keyStorePasswordRsa);
        configRepository.save(new Config("crypto.lib.pki.keystorePassword", keyStorePasswordRsa));
    }

    public final void setKeyPasswordRsa(String keyPasswordRsa) {
        assignKeyPasswordRsa(keyPasswordRsa);
        configRepository.save(new Config("crypto.lib.pki.keyPassword", keyPasswordRsa));
    }

    public final void setKeyStorePasswordGost(String keyStorePasswordGost){
        assignKeyStorePasswordGost(keyStorePasswordGost);
        configRepository.save(new Config("crypto.lib.gost.keystorePassword", keyStorePasswordGost));
    }

    public final void setKeyPasswordGost(String keyPasswordGost){
        assignKeyPasswordGost(keyPasswordGost);
        configRepository.save(new Config("crypto.lib.gost.keyPassword", keyPasswordGost));
    }

    /**
     * The key "fsrarid" matches the lookup at the end of loadConfig.
     */
    public final void setFsrarId(String fsrarId){
        assignFsrarId(fsrarId);
        configRepository.save(new Config("fsrarid", fsrarId));
    }

    private ConfigRepository getConfigRepository() {
        return configRepository;
    }

    private AppConfig getAppConfig() {
        return appConfig;
    }

    private TokenInitializer getTokenInitializer() {
        return tokenInitializer;
    }

    private String getMode() {
        return mode;
    }

    /**
     * Getters return whatever loadConfig or the setters stored last. Values can be null if nothing
     * supplied them, for example the GOST library path when neither the property nor token
     * detection set it.
     */
    public final String getKeyStorePasswordRsa() {
        return keyStorePasswordRsa;
    }

    public final String getKeyPasswordRsa() {
        return keyPasswordRsa;
    }

    public final String getLibraryPathRsa() {
        return libraryPathRsa;
    }

    public final String getKeyStorePasswordGost() {
        return keyStorePasswordGost;
    }

    public final String getKeyPasswordGost() {
        return keyPasswordGost;
    }

    public final String getLibraryPathGost() {
        return libraryPathGost;
    }

    public final String getFsrarId() {
        return fsrarId;
    }

    private void assignMode(String mode) {
        this.mode = mode;
    }

    private void assignKeyStorePasswordRsa(String keyStorePasswordRsa) {
        this.keyStorePasswordRsa = keyStorePasswordRsa;
    }

    private void assignKeyPasswordRsa(String keyPasswordRsa) {
        this.keyPasswordRsa = keyPasswordRsa;
    }

    private void assignLibraryPathRsa(String libraryPathRsa) {
        this.libraryPathRsa = libraryPathRsa;
    }

    private void assignKeyStorePasswordGost(String keyStorePasswordGost) {
        this.keyStorePasswordGost = keyStorePasswordGost;
    }

    private void assignKeyPasswordGost(String keyPasswordGost) {
        this.keyPasswordGost = keyPasswordGost;
    }

    private void assignLibraryPathGost(String libraryPathGost) {
        this.libraryPathGost = libraryPathGost;
    }

    private void assignFsrarId(String fsrarId) {
        this.fsrarId = fsrarId;
    }

    /**
     * Compares all eleven instance fields one by one, treating two nulls as equal; the injected
     * collaborators are compared with their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TokenDbConfig)) {
            return false;
        }
        TokenDbConfig other = (TokenDbConfig) o;
        if (!canEqual(this)) {
            return false;
        }
        Object thisConfigRepository = configRepository;
        Object otherConfigRepository = other.configRepository;
        if (thisConfigRepository == null ? otherConfigRepository != null
                : !thisConfigRepository.equals(otherConfigRepository)) {
            return false;
        }
        Object thisAppConfig = appConfig;
        Object otherAppConfig = other.appConfig;
        if (thisAppConfig == null ? otherAppConfig != null : !thisAppConfig.equals(otherAppConfig)) {
            return false;
        }
        Object thisTokenInitializer = tokenInitializer;
        Object otherTokenInitializer = other.tokenInitializer;
        if (thisTokenInitializer == null ? otherTokenInitializer != null
                : !thisTokenInitializer.equals(otherTokenInitializer)) {
            return false;
        }
        Object thisMode = mode;
        Object otherMode = other.mode;
        if (thisMode == null ? otherMode != null : !thisMode.equals(otherMode)) {
            return false;
        }
        Object thisKeyStorePasswordRsa = keyStorePasswordRsa;
        Object otherKeyStorePasswordRsa = other.keyStorePasswordRsa;
        if (thisKeyStorePasswordRsa == null ? otherKeyStorePasswordRsa != null
                : !thisKeyStorePasswordRsa.equals(otherKeyStorePasswordRsa)) {
            return false;
        }
        Object thisKeyPasswordRsa = keyPasswordRsa;
        Object otherKeyPasswordRsa = other.keyPasswordRsa;
        if (thisKeyPasswordRsa == null ? otherKeyPasswordRsa != null
                : !thisKeyPasswordRsa.equals(otherKeyPasswordRsa)) {
            return false;
        }
        Object thisLibraryPathRsa = libraryPathRsa;
        Object otherLibraryPathRsa = other.libraryPathRsa;
        if (thisLibraryPathRsa == null ? otherLibraryPathRsa != null
                : !thisLibraryPathRsa.equals(otherLibraryPathRsa)) {
            return false;
        }
        Object thisKeyStorePasswordGost = keyStorePasswordGost;
        Object otherKeyStorePasswordGost = other.keyStorePasswordGost;
        if (thisKeyStorePasswordGost == null ? otherKeyStorePasswordGost != null
                : !thisKeyStorePasswordGost.equals(otherKeyStorePasswordGost)) {
            return false;
        }
        Object thisKeyPasswordGost = keyPasswordGost;
        Object otherKeyPasswordGost = other.keyPasswordGost;
        if (thisKeyPasswordGost == null ? otherKeyPasswordGost != null
                : !thisKeyPasswordGost.equals(otherKeyPasswordGost)) {
            return false;
        }
        Object thisLibraryPathGost = libraryPathGost;
        Object otherLibraryPathGost = other.libraryPathGost;
        if (thisLibraryPathGost == null ? otherLibraryPathGost != null
                : !thisLibraryPathGost.equals(otherLibraryPathGost)) {
            return false;
        }
        Object thisFsrarId = fsrarId;
        Object otherFsrarId = other.fsrarId;
        if (thisFsrarId == null ? otherFsrarId != null : !thisFsrarId.equals(otherFsrarId)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for any TokenDbConfig instance, including subclasses.
     */
    private static boolean canEqual(Object other) {
        return other instanceof TokenDbConfig;
    }

    /**
     * Combines the same eleven fields as equals, in the same order. Each step multiplies by 59 and
     * adds the field's hash, or 43 for null. Example: with all fields null the first step gives 59
     * + 43 = 102 and the second gives 102 * 59 + 43 = 6061; int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        Object configRepositoryValue = configRepository;
        int result = 59 + (configRepositoryValue == null ? 43 : configRepositoryValue.hashCode());
        Object appConfigValue = appConfig;
        result = result * 59 + (appConfigValue == null ? 43 : appConfigValue.hashCode());
        Object tokenInitializerValue = tokenInitializer;
        result = result * 59 + (tokenInitializerValue == null ? 43 : tokenInitializerValue.hashCode());
        Object modeValue = mode;
        result = result * 59 + (modeValue == null ? 43 : modeValue.hashCode());
        Object keyStorePasswordRsaValue = keyStorePasswordRsa;
        result = result * 59 + (keyStorePasswordRsaValue == null ? 43 : keyStorePasswordRsaValue.hashCode());
        Object keyPasswordRsaValue = keyPasswordRsa;
        result = result * 59 + (keyPasswordRsaValue == null ? 43 : keyPasswordRsaValue.hashCode());
        Object libraryPathRsaValue = libraryPathRsa;
        result = result * 59 + (libraryPathRsaValue == null ? 43 : libraryPathRsaValue.hashCode());
        Object keyStorePasswordGostValue = keyStorePasswordGost;
        result = result * 59 + (keyStorePasswordGostValue == null ? 43 : keyStorePasswordGostValue.hashCode());
        Object keyPasswordGostValue = keyPasswordGost;
        result = result * 59 + (keyPasswordGostValue == null ? 43 : keyPasswordGostValue.hashCode());
        Object libraryPathGostValue = libraryPathGost;
        result = result * 59 + (libraryPathGostValue == null ? 43 : libraryPathGostValue.hashCode());
        Object fsrarIdValue = fsrarId;
        result = result * 59 + (fsrarIdValue == null ? 43 : fsrarIdValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Passwords are printed only as "*****" when set and as null when unset, so logging this
        // object does not reveal them. Library paths, mode and fsrarId appear in plain text.
        return "TokenDbConfig(configRepository=" + configRepository
                + ", appConfig=" + appConfig
                + ", tokenInitializer=" + tokenInitializer
                + ", mode=" + mode
                + ", keyStorePasswordRsa=" + (keyStorePasswordRsa == null ? null : "*****")
                + ", keyPasswordRsa=" + (keyPasswordRsa == null ? null : "*****")
                + ", libraryPathRsa=" + libraryPathRsa
                + ", keyStorePasswordGost=" + (keyStorePasswordGost == null ? null : "*****")
                + ", keyPasswordGost=" + (keyPasswordGost == null ? null : "*****")
                + ", libraryPathGost=" + libraryPathGost
                + ", fsrarId=" + fsrarId
                + ")";
    }

    public TokenDbConfig(ConfigRepository configRepository, AppConfig appConfig, TokenInitializer tokenInitializer) {
        this.configRepository = configRepository;
        this.appConfig = appConfig;
        this.tokenInitializer = tokenInitializer;
    }
}
