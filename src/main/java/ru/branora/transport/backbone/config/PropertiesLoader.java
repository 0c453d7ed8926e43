package ru.branora.transport.backbone.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import ru.branora.transport.validate.ShippedJar;

/**
 * Загрузка настроек из sp-&lt;версия&gt;.jar (запись sp.properties) с наибольшей версией в &lt;app.home&gt;/lib.
 * Подстановки ${...} в значениях разрешаются по настройкам программы.
 */
@Slf4j
@Component
public class PropertiesLoader {

    private static final String ENTRY = "sp.properties";

    private static volatile Environment environment;

    public PropertiesLoader(Environment environment) {
        PropertiesLoader.environment = environment;
    }

    public static Properties load() throws IOException {
        return load(environment);
    }

    static Properties load(Environment environment) throws IOException {
        File jar = ShippedJar.locate(environment.getRequiredProperty("app.home"), "sp");
        byte[] data = ShippedJar.read(jar).get(ENTRY);
        if (data == null) {
            throw new IOException("В " + jar.getName() + " нет " + ENTRY);
        }
        Properties raw = new Properties();
        raw.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        Properties properties = new Properties();
        raw.stringPropertyNames().forEach(key -> properties.setProperty(key, environment.resolvePlaceholders(raw.getProperty(key))));
        log.info("Загружены настройки из {}", jar.getAbsolutePath());
        return properties;
    }
}
