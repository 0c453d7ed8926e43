package ru.branora.transport.rest.sender;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

import ru.branora.transport.persist.domain.document.TicketEnvelope;
import ru.branora.transport.rest.sender.fault.RestResponseFault;
import ru.branora.transport.rest.sender.fault.RestSendFault;

/**
 * Отправка чеков и оптовых документов в ЕГАИС через RESTful API
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class RestSender {

    private static final String MD5_HEADER = "Content-MD5-Hex";

    private final RestTemplateWrapper restTemplateWrapper;

    @Value("${processing.rest.address}")
    String address;

    public void sendTicket(TicketEnvelope ticket, Map<String, String> headers) {
        sendTicketToAddress(address, ticket, headers);
    }

    /**
     * Отправка тикета; документ, не прошедший проверку, - {@link HttpClientErrorException.UnprocessableEntity}
     */
    public void sendTicketToAddress(String address, TicketEnvelope ticket, Map<String, String> headers) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", ticket.getUuid());
        body.put("type", ticket.getTicketType());
        body.put("date", ticket.getDocDate());
        body.put("content", Base64.getEncoder().encodeToString(ticket.getContent()));
        body.put("signature", ticket.getSignature());
        body.put("certificate", ticket.getCertificate());
        HttpHeaders httpHeaders = new HttpHeaders();
        headers.forEach(httpHeaders::set);
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        restTemplateWrapper.getRestTemplate().postForEntity(address + "/tickets", new HttpEntity<>(body, httpHeaders), String.class);
        log.debug("[RESTful] Тикет [{}] отправлен на [{}]", ticket.getUuid(), address);
    }

    public String postDocument(String transportId, String signature, String certificate, String docType, String docDate)
            throws RestSendFault {
        return postDocumentToAddress(address, transportId, signature, certificate, docType, docDate);
    }

    /**
     * Регистрация документа на сервере
     *
     * @return адрес, по которому загружается содержимое документа
     */
    public String postDocumentToAddress(String address, String transportId, String signature, String certificate,
                                        String docType, String docDate) throws RestSendFault {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("transportId", transportId);
        body.put("signature", signature);
        body.put("certificate", certificate);
        body.put("docType", docType);
        body.put("docDate", docDate);
        ResponseEntity<String> response = exchange(address + "/documents", HttpMethod.POST,
                new HttpEntity<>(body, jsonHeaders()));
        URI location = response.getHeaders().getLocation();
        if (response.getStatusCode() != HttpStatus.CREATED || location == null) {
            throw new RestResponseFault("Сервер не вернул адрес загрузки документа " + transportId + ": " + response.getStatusCode());
        }
        return location.toString();
    }

    public void uploadDocumentFile(String location, File xmlFile, String md5Hex) throws RestSendFault, IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        headers.set(MD5_HEADER, md5Hex);
        exchange(location, HttpMethod.PUT, new HttpEntity<>(Files.readAllBytes(xmlFile.toPath()), headers));
    }

    public void confirmDocument(String transportId) throws RestSendFault {
        confirmDocumentToAddress(address, transportId);
    }

    public void confirmDocumentToAddress(String address, String transportId) throws RestSendFault {
        exchange(address + "/documents/" + transportId + "/confirm", HttpMethod.POST, new HttpEntity<>(jsonHeaders()));
    }

    private ResponseEntity<String> exchange(String url, HttpMethod method, HttpEntity<?> entity) throws RestSendFault {
        try {
            return restTemplateWrapper.getRestTemplate().exchange(url, method, entity, String.class);
        } catch (HttpClientErrorException e) {
            throw new RestSendFault("Сервер отказал в приёме документа: " + e.getStatusCode() + " " + e.getResponseBodyAsString(), e);
        }
    }

    private static HttpHeaders jsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }
}
