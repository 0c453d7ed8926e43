package ru.branora.transport.backbone.info;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Версия и номер сборки из META-INF/build-info.properties, созданного при сборке
 */
public final class BuildInfo {

    private static final Logger log = LoggerFactory.getLogger(BuildInfo.class);

    private static volatile Properties properties;

    private BuildInfo() {
    }

    private static Properties properties() {
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream is = BuildInfo.class.getClassLoader().getResourceAsStream("META-INF/build-info.properties")) {
                if (is != null) {
                    loaded.load(is);
                }
            } catch (Exception e) {
                log.warn("Не удалось прочитать сведения о сборке", e);
            }
            properties = loaded;
        }
        return properties;
    }

    public static String getVersion() {
        String version = properties().getProperty("build.version");
        if (StringUtils.isBlank(version)) {
            version = BuildInfo.class.getPackage().getImplementationVersion();
        }
        return StringUtils.isBlank(version) ? "0.0.0" : version;
    }

    public static String getBuildNumber() {
        return properties().getProperty("build.number", "0");
    }

    public static String getBuild() {
        return getBuildNumber();
    }

    public static String getVersionText() {
        return "Версия: " + getVersion() + ", сборка: " + getBuildNumber();
    }

    public static String getMajorVersion() {
        return StringUtils.substringBefore(getVersion(), ".");
    }

    public static String getMinorVersion() {
        return StringUtils.substringAfter(getVersion(), ".");
    }
}
