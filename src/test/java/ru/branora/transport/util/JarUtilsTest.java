package ru.branora.transport.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JarUtilsTest {

    @Test
    void highestVersionWins(@TempDir Path home) throws Exception {
        Path lib = Files.createDirectories(home.resolve("lib"));
        for (String name : new String[]{"xsd-1.9.jar", "xsd-1.10.jar", "xsd-1.2.3.jar", "xsd-new.jar", "sp-9.0.jar"}) {
            Files.createFile(lib.resolve(name));
        }
        assertEquals("xsd-1.10.jar", new File(JarUtils.findXsdJarPath(home.toString())).getName());
        assertEquals("sp-9.0.jar", new File(JarUtils.findSpJarPath(home.toString())).getName());
        assertEquals("office-0.jar", new File(JarUtils.findOfficeJarPath(home.toString())).getName()); // none installed yet
    }

    @Test
    void compareVersionsIsNumeric() {
        assertTrue(JarUtils.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, JarUtils.compareVersions("1.0", "1"));
        assertTrue(JarUtils.compareVersions("4.2.0", "4.2.1\n") < 0);
    }
}
