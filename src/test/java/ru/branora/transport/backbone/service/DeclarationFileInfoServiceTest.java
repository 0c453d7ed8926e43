package ru.branora.transport.backbone.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import ru.branora.transport.backbone.declarator.DeclarationFileInfo;

/** Правила имён файлов деклараций с собственными умолчаниями сервиса (и переставленными ключами региональных кварталов). */
class DeclarationFileInfoServiceTest {

    static final String UUID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    static AnnotationConfigApplicationContext context;
    static DeclarationFileInfoService service;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "declaration.reg.file.name.parts.q.2.key", "09",
                "declaration.reg.file.name.parts.q.3.key", "06")));
        context.register(DeclarationFileInfoService.class);
        context.refresh();
        service = context.getBean(DeclarationFileInfoService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    static String lastYearEndingIn(int digit) {
        int year = Year.now().getValue();
        while (year % 10 != digit) {
            year--;
        }
        return String.valueOf(year);
    }

    @Test
    void federalFileName() {
        String id = "D1_7712345678_035_15042025_" + UUID;
        DeclarationFileInfo info = service.parseFileName(id + ".xml");
        assertEquals(id, info.getDeclarationId());
        assertEquals(id + ".xml", info.getUnsignedFileName());
        assertEquals(id + ".xml.sig.zip.enc", info.getSignedFileName());
        assertEquals("I", info.getQuarter());
        assertEquals(lastYearEndingIn(5), info.getYear());
        assertEquals("7712345678", info.getInn());
        assertFalse(info.isRegional());
        assertEquals(info.getSignedFileName(), service.parseFileName(info.getSignedFileName()).getSignedFileName());
        assertEquals("IV", service.getDeclarationFileInfo("R2_771234567890_004_01012024_" + UUID).getQuarter());
    }

    @Test
    void regionalFileNameUsesRegionalQuarterKeys() {
        DeclarationFileInfo info = service.getDeclarationFileInfo("07_7712345678_063_01022023_" + UUID);
        assertTrue(info.isRegional());
        assertEquals("III", info.getQuarter());
        assertEquals("II", service.getDeclarationFileInfo("08_7712345678_093_01022023_" + UUID).getQuarter());
        assertEquals("III", service.getDeclarationFileInfo("D1_7712345678_093_01022023_" + UUID).getQuarter());
    }

    @Test
    void invalidNamesAreRefused() {
        for (String name : new String[]{"declaration.xml", "D9_7712345678_035_15042025_" + UUID + ".xml",
                "D1_771234567_035_15042025_" + UUID + ".xml", "D1_7712345678_015_15042025_" + UUID + ".xml",
                "D1_7712345678_035_32042025_" + UUID + ".xml", "D1_7712345678_035_15042025_" + UUID + ".txt",
                "../D1_7712345678_035_15042025_" + UUID + ".xml"}) {
            assertThrows(IllegalArgumentException.class, () -> service.parseFileName(name), name);
        }
    }
}
