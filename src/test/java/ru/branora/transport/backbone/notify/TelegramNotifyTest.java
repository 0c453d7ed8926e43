package ru.branora.transport.backbone.notify;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.springframework.web.client.RestTemplate;
import ru.branora.stub.regulator.RegulatorServer;
import ru.branora.transport.pki.key.KeyMaster;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelegramNotifyTest {

    @Test
    void sendsMessageOnlyWithToken(@TempDir Path dir) throws Exception {
        RegulatorServer regulator = RegulatorServer.start(0, dir);
        try {
            KeyMaster keyMaster = Mockito.mock(KeyMaster.class);
            Mockito.when(keyMaster.getFsrarId()).thenReturn("030000000001");
            TelegramNotify notify = new TelegramNotify(new RestTemplate(), keyMaster);
            notify.apiUrl = regulator.url() + "/telegram";
            notify.chatId = "42";
            notify.botToken = "";
            notify.notifyXsdUpdated("1.0.1");
            notify.botToken = "T0KEN";
            notify.notifySpUpdated("1.0.2");
            Path record = dir.resolve("telegram.txt");
            for (int i = 0; i < 50 && !Files.exists(record); i++) {
                Thread.sleep(100);
            }
            String sent = Files.readString(record);
            assertTrue(sent.contains("030000000001") && sent.contains("1.0.2") && sent.contains("\"42\""), sent);
            assertFalse(sent.contains("1.0.1"), sent);
        } finally {
            regulator.stop();
        }
    }
}
