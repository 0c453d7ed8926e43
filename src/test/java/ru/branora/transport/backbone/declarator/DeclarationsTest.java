package ru.branora.transport.backbone.declarator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import ru.branora.transport.ContextTest;
import ru.branora.transport.backbone.schedule.DeclarationPrepareJob;
import ru.branora.transport.backbone.schedule.DeclarationSendJob;

/** Декларации: загрузка и список через контроллер, задачи подготовки и отправки против заменителя декларатора. */
class DeclarationsTest extends ContextTest {

    @Autowired
    DeclarationPrepareJob prepareJob;
    @Autowired
    DeclarationSendJob sendJob;

    static String newId() {
        return "D1_7712345678_035_15042025_" + UUID.randomUUID();
    }

    String text(MockHttpServletRequestBuilder request, int status) throws Exception {
        MockHttpServletResponse response = mockMvc.perform(request).andReturn().getResponse();
        assertEquals(status, response.getStatus());
        return response.getContentAsString(StandardCharsets.UTF_8);
    }

    String list() throws Exception {
        return text(get("/api/declaration").param("offset", "0").param("limit", "100"), 200);
    }

    void upload(String fileName) throws Exception {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Файл ИдФайл=\"" + fileName + "\"/>").getBytes(StandardCharsets.UTF_8);
        mockMvc.perform(multipart("/api/declaration").file(new MockMultipartFile("xml_file", fileName, "text/xml", xml)))
                .andExpect(status().isOk());
    }

    Path prepared(String id) throws Exception {
        upload(id + ".xml");
        assertTrue(list().contains("{\"id\":\"" + id + "\",\"status\":\"Не подписана\""));
        ReflectionTestUtils.invokeMethod(prepareJob, "runPrepareJob");
        Path declarations = home.resolve("declarations");
        assertFalse(Files.exists(declarations.resolve(id + ".xml")));
        Path encrypted = declarations.resolve(id + ".xml.sig.zip.enc");
        assertTrue(Files.size(encrypted) > 0);
        return encrypted;
    }

    void assertSentAndAccepted(String id, String operation) throws Exception {
        assertTrue(list().contains("{\"id\":\"" + id + "\",\"status\":\"Отправлена\""));
        assertFalse(Files.exists(home.resolve("declarations").resolve(id + ".xml.sig.zip.enc")));
        String ticket = text(get("/api/declaration/ticket/" + id), 200);
        assertTrue(ticket.contains("\"result\":\"Accepted\""), ticket);
        assertTrue(text(get("/api/declaration/operation/" + id), 200).contains("\"operation\":\"" + operation + "\""));
    }

    @Test
    void declarationUploadedPreparedAndSent() throws Exception {
        // файл более ранней декларации пропал: подготовка и отправка следующих за ней продолжаются
        String missing = newId();
        upload(missing + ".xml");
        Path unsigned = home.resolve("declarations").resolve(missing + ".xml");
        byte[] xml = Files.readAllBytes(unsigned);
        Files.delete(unsigned);
        String id = newId();
        byte[] encrypted = Files.readAllBytes(prepared(id));
        Files.write(unsigned, xml);
        ReflectionTestUtils.invokeMethod(prepareJob, "runPrepareJob");
        Path missingEncrypted = home.resolve("declarations").resolve(missing + ".xml.sig.zip.enc");
        byte[] missingBytes = Files.readAllBytes(missingEncrypted);
        Files.delete(missingEncrypted);

        ReflectionTestUtils.invokeMethod(sendJob, "runSendJob");
        assertArrayEquals(encrypted, Files.readAllBytes(regulator.data().resolve("declarator").resolve(id + ".xml.sig.zip.enc")));
        assertSentAndAccepted(id, "POST");
        Files.write(missingEncrypted, missingBytes);
        ReflectionTestUtils.invokeMethod(sendJob, "runSendJob");
        assertSentAndAccepted(missing, "POST");
    }

    @Test
    void interruptedSendIsResumed() throws Exception {
        String id = newId();
        byte[] encrypted = Files.readAllBytes(prepared(id));
        Path remote = regulator.data().resolve("declarator").resolve(id + ".xml.sig.zip.enc");
        Files.createDirectories(remote.getParent());
        Files.write(remote, Arrays.copyOf(encrypted, encrypted.length / 2));
        ReflectionTestUtils.invokeMethod(sendJob, "runSendJob");
        assertArrayEquals(encrypted, Files.readAllBytes(remote));
        assertSentAndAccepted(id, "PATCH");
    }

    @Test
    void invalidFileNameIsRefused() throws Exception {
        String name = "declaration-" + UUID.randomUUID() + ".xml";
        assertTrue(text(multipart("/api/declaration").file(new MockMultipartFile("xml_file", name, "text/xml", new byte[]{'<'})), 500)
                .contains("Имя файла не соответствует"));
        assertFalse(Files.exists(home.resolve("declarations").resolve(name)));
    }
}
