package ru.branora.transport.config;

import java.io.File;
import java.util.List;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import lombok.extern.slf4j.Slf4j;

/**
 * Расположение файлов документов и запись настроек в {@code app.home/config/transport.properties}
 * (этот файл - источник настроек программы, поэтому изменения действуют и после перезапуска)
 */
@Slf4j
@Component
public class AppConfig {

    private final File clientDocumentDir;
    private final File dataDir;
    private final File propertiesFile;

    public AppConfig(@Value("${app.home}") String appHome) {
        File xmlDir = new File(appHome, "xml");
        this.clientDocumentDir = new File(xmlDir, "ws");
        this.dataDir = new File(xmlDir, "in");
        this.propertiesFile = new File(new File(appHome, "config"), "transport.properties");
    }

    /**
     * @param name uuid документа или uuid + ".env"
     * @return файл исходящего документа
     */
    public File getClientDocumentFile(String name) {
        return new File(clientDocumentDir, name);
    }

    /**
     * @return файл исходящего документа (тот же, что {@link #getClientDocumentFile(String)})
     */
    public File getXmlFile(String uuid) {
        return getClientDocumentFile(uuid);
    }

    /**
     * @return файл входящего документа (тот же, что {@link #getDataFile(String)})
     */
    public File getServerDocumentFile(String fileId) {
        return getDataFile(fileId);
    }

    /**
     * @return файл входящего документа в каталоге загрузки {@link #getDataDir()}
     */
    public File getDataFile(String fileId) {
        return new File(dataDir, fileId);
    }

    /**
     * @return каталог загрузки входящих документов
     */
    public File getDataDir() {
        return dataDir;
    }

    public synchronized void setProperty(String key, String value) throws ConfigurationException {
        FileHandler handler = load();
        ((PropertiesConfiguration) handler.getContent()).setProperty(key, value);
        handler.save();
        log.info("Настройка {} сохранена в {}", key, propertiesFile);
    }

    /**
     * @return значения настройки (список через запятую); пустой массив, если настройки нет
     */
    public synchronized String[] getPropertyValues(String key) throws ConfigurationException {
        return ((PropertiesConfiguration) load().getContent()).getStringArray(key);
    }

    /**
     * Сохраняет список одной строкой через запятую (так его целиком читает и Spring)
     */
    public synchronized void setPropertyValues(String key, List<String> values) throws ConfigurationException {
        FileHandler handler = load();
        ((PropertiesConfiguration) handler.getContent()).setProperty(key, values);
        handler.save();
        log.info("Настройка {} сохранена в {}", key, propertiesFile);
    }

    private FileHandler load() throws ConfigurationException {
        PropertiesConfiguration configuration = new PropertiesConfiguration();
        configuration.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
        FileHandler handler = new FileHandler(configuration);
        handler.setFile(propertiesFile);
        if (propertiesFile.exists()) {
            handler.load();
        }
        return handler;
    }
}
