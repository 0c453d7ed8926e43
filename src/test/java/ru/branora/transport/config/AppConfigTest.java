package ru.branora.transport.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {

    @TempDir
    Path home;

    @Test
    void settingsWrittenBackAreReadWholeBySpringAndByAppConfig() throws Exception {
        Path file = home.resolve("config/transport.properties");
        Files.createDirectories(file.getParent());
        Files.write(file, Arrays.asList("# token", "crypto.lib.pki.keystorePassword=secret", "other=1"), StandardCharsets.ISO_8859_1);
        AppConfig appConfig = new AppConfig(home.toString());

        assertThat(appConfig.getPropertyValues("web.server.access.ip")).isEmpty();
        appConfig.setProperty("crypto.lib.pki.keystorePassword", "");
        appConfig.setPropertyValues("web.server.access.ip", Arrays.asList("10.0.0.1", "10.0.0.2"));
        assertThat(appConfig.getPropertyValues("web.server.access.ip")).containsExactly("10.0.0.1", "10.0.0.2");
        appConfig.setProperty("web.server.attempt.ip", "10.0.0.3,10.0.0.4");
        assertThat(appConfig.getPropertyValues("web.server.attempt.ip")).containsExactly("10.0.0.3", "10.0.0.4");

        Properties read = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
            read.load(reader);
        }
        assertThat(read.getProperty("crypto.lib.pki.keystorePassword")).isEmpty();
        assertThat(read.getProperty("other")).isEqualTo("1");
        assertThat(read.getProperty("web.server.access.ip")).isEqualTo("10.0.0.1,10.0.0.2");
        assertThat(read.getProperty("web.server.attempt.ip")).isEqualTo("10.0.0.3,10.0.0.4");
    }

    @Test
    void documentFilesOfOneDocumentCoincide() {
        AppConfig appConfig = new AppConfig(home.toString());
        assertThat(appConfig.getXmlFile("u1")).isEqualTo(appConfig.getClientDocumentFile("u1"));
        assertThat(appConfig.getClientDocumentFile("u1.env").getParentFile()).isEqualTo(appConfig.getClientDocumentFile("u1").getParentFile());
        assertThat(appConfig.getDataFile("f1")).isEqualTo(appConfig.getServerDocumentFile("f1"))
                .isEqualTo(new File(appConfig.getDataDir(), "f1"));
    }
}
