package ru.branora.transport.backbone.info;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import lombok.extern.slf4j.Slf4j;

/**
 * Сведения о локальной базе данных (встроенная Derby)
 */
@Slf4j
@Component
public class DBInfo {

    private static final String DERBY_PREFIX = "jdbc:derby:";

    @Value("${spring.datasource.url:}")
    private String url;

    /**
     * @return дата создания базы данных (время создания её служебного файла service.properties)
     * или сообщение об ошибке; исключений не бросает
     */
    public String getCreationDate() {
        try {
            File dbDir = getDatabaseDir();
            File serviceFile = new File(dbDir, "service.properties");
            File file = serviceFile.exists() ? serviceFile : dbDir;
            BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(attributes.creationTime().toMillis()));
        } catch (Exception e) {
            log.error("Ошибка получения даты создания базы данных, url: {}", url, e);
            return "Ошибка получения даты создания базы данных";
        }
    }

    private File getDatabaseDir() {
        if (url == null || !url.startsWith(DERBY_PREFIX)) {
            throw new IllegalStateException("Не встроенная база Derby: " + url);
        }
        String path = url.substring(DERBY_PREFIX.length());
        int attributes = path.indexOf(';');
        if (attributes >= 0) {
            path = path.substring(0, attributes);
        }
        if (path.startsWith("directory:")) {
            path = path.substring("directory:".length());
        }
        File dir = new File(path);
        if (!dir.isAbsolute()) {
            dir = new File(System.getProperty("derby.system.home", System.getProperty("user.dir")), path);
        }
        return dir;
    }
}
