package ru.branora.transport.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ZipEntryOutputStream (архив декларации) и распаковка PackageInstaller.
 */
class ZipTest {

    @Test
    void oneEntryZipClosesTarget(@TempDir Path dir) throws Exception {
        boolean[] closed = {false};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        try (OutputStream out = new ZipEntryOutputStream("decl.xml.sig", bytes)) {
            out.write("signed".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(closed[0]);
        File zip = dir.resolve("decl.zip").toFile();
        Files.write(zip.toPath(), bytes.toByteArray());
        PackageInstaller.install(zip, dir.resolve("out").toFile());
        try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("out"))) {
            assertEquals(1, files.count());
        }
        assertEquals("signed", Files.readString(dir.resolve("out/decl.xml.sig")));
    }
}
