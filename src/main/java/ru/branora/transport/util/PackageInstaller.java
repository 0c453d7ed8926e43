package ru.branora.transport.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Распаковка архива (zip/jar) в каталог.
 */
public final class PackageInstaller {

    private PackageInstaller() {
    }

    /**
     * Распаковывает архив в targetDir с сохранением относительных путей, перезаписывая файлы.
     *
     * @throws IOException при ошибке чтения архива или записи файлов, или если элемент архива выходит за пределы targetDir
     */
    public static void install(File archive, File targetDir) throws IOException {
        Path root = targetDir.getCanonicalFile().toPath();
        try (ZipFile zip = new ZipFile(archive)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                Path path = root.resolve(entry.getName()).normalize();
                if (!path.startsWith(root)) {
                    throw new IOException("Элемент архива выходит за пределы каталога: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
