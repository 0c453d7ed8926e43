package ru.branora.transport.rest.sender;

import java.io.File;
import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

import ru.branora.transport.config.AppConfig;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.rest.sender.exception.RestNotFoundException;
import ru.branora.transport.validate.bloom.FilterDocBroker;
import ru.branora.transport.ws.sender.count.CountManager;

/**
 * Получение документов с сервера ЕГАИС через RESTful API и сохранение их как входящих
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class RestReceiver {

    private final RestTemplateWrapper restTemplateWrapper;
    private final AppConfig appConfig;
    private final ServerDocumentService serverDocumentService;
    private final FilterDocBroker filterDocBroker;
    private final CountManager countManager;

    @Value("${processing.rest.address}")
    String address;

    /**
     * Ссылки на документы, ожидающие получения (пустой массив, если их нет)
     */
    public String[] getDocumentUrls() {
        String[] urls = restTemplateWrapper.getRestTemplate().getForObject(address + "/incoming", String[].class);
        return urls == null ? new String[0] : urls;
    }

    /**
     * Скачивание документа и сохранение его во входящие
     */
    public void download(String url) throws IOException {
        ResponseEntity<byte[]> response;
        try {
            response = restTemplateWrapper.getRestTemplate().getForEntity(url, byte[].class);
        } catch (HttpClientErrorException.NotFound e) {
            throw new RestNotFoundException("Документ не найден: " + url);
        }
        String fileId = StringUtils.substringAfterLast(url, "/");
        if (!fileId.matches("[\\w.-]+")) {
            throw new IOException("Недопустимый идентификатор документа: " + fileId);
        }
        if (serverDocumentService.findByFileId(fileId) != null) {
            log.debug("[RESTful] Файл уже сохранен. fileId: [{}]", fileId);
            return;
        }
        File file = appConfig.getDataFile(fileId);
        byte[] body = response.getBody();
        FileUtils.writeByteArrayToFile(file, body == null ? new byte[0] : body);

        ServerDocumentEnvelope doc = new ServerDocumentEnvelope();
        doc.setFileId(fileId);
        doc.setReplyId(StringUtils.defaultString(response.getHeaders().getFirst("replyId")));
        doc.setDocType(response.getHeaders().getFirst("docType"));
        filterDocBroker.register(file, doc.getReplyId(), doc.getDocType());
        serverDocumentService.insert(doc);
        countManager.recount();
        log.info("[RESTful] Документ ReplyId: [{}] FileId: [{}] сохранен в БД", doc.getReplyId(), fileId);
    }

    /**
     * Подтверждение получения документа
     */
    public void confirm(String id) {
        try {
            restTemplateWrapper.getRestTemplate().delete(address + "/incoming/" + id);
        } catch (HttpClientErrorException.NotFound e) {
            throw new RestNotFoundException("Документ не найден: " + id);
        }
    }
}
