package ru.branora.transport.validate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

import ru.branora.transport.util.JarUtils;

/**
 * Jar-файлы настроек (sp-&lt;версия&gt;.jar) и схем (xsd-&lt;версия&gt;.jar) в &lt;app.home&gt;/lib.
 * Если такого jar нет, в lib записывается поставляемый с программой: содержимое classpath:&lt;имя&gt;/.
 */
@Slf4j
public final class ShippedJar {

    /**
     * Версия настроек и схем, поставляемых с программой
     */
    public static final String VERSION = "1.0.0";

    private ShippedJar() {
    }

    /**
     * @param name sp или xsd
     * @return jar с наибольшей версией; поставляемый, если в lib нет ни одного
     */
    public static File locate(String appHome, String name) throws IOException {
        try {
            return new File("sp".equals(name) ? JarUtils.findSpJarPath(appHome) : JarUtils.findXsdJarPath(appHome));
        } catch (IOException e) {
            log.info("{}. Устанавливается {}-{}.jar, поставляемый с программой", e.getMessage(), name, VERSION);
        }
        File jar = new File(new File(appHome, "lib"), name + "-" + VERSION + ".jar");
        Files.createDirectories(jar.getParentFile().toPath());
        File tmp = new File(jar.getParentFile(), jar.getName() + ".tmp");
        Resource[] resources = new PathMatchingResourcePatternResolver().getResources("classpath:" + name + "/*");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(tmp.toPath()))) {
            for (Resource resource : resources) {
                out.putNextEntry(new JarEntry(resource.getFilename()));
                try (InputStream in = resource.getInputStream()) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
        }
        Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return jar;
    }

    /**
     * Читает все записи jar в память (файл закрывается: его может удалить обновление)
     */
    public static Map<String, byte[]> read(File jar) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (JarFile jarFile = new JarFile(jar)) {
            Enumeration<JarEntry> en = jarFile.entries();
            while (en.hasMoreElements()) {
                JarEntry entry = en.nextElement();
                if (!entry.isDirectory()) {
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        entries.put(entry.getName(), IOUtils.toByteArray(in));
                    }
                }
            }
        }
        return entries;
    }
}
