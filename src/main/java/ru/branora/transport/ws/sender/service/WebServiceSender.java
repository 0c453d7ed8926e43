package ru.branora.transport.ws.sender.service;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.branora.transport.config.AppConfig;
import ru.branora.transport.rest.sender.RestTemplateWrapper;
import ru.fsrar.services.dataexchange._2014._03.IUploadService;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceAppendChunkSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileLastPositionSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceMarkAsCompletedArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceRegisterFileArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceRegisterFileSqlExceptionFaultFaultMessage;

/**
 * Клиент веб-службы ЕГАИС (IUploadService): докачиваемая отправка документов частями и создание порта для получения
 */
@Slf4j
@Component
public class WebServiceSender {

    private static final String NS = "http://fsrar.ru/services/dataexchange/2014/03";
    private static final QName SERVICE_NAME = new QName(NS, "UploadService");
    private static final QName PORT_NAME = new QName(NS, "BasicHttpBinding_IUploadService");
    private static final String TIMESTAMP_HEADER = "Document-Create-Timestamp";
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int REQUEST_TIMEOUT_MS = 600000;

    @Autowired
    private AppConfig appConfig;
    @Autowired
    private RestTemplateWrapper restTemplateWrapper;


    @Getter
    @Setter
    private int chunkSize = 16381;
    @Getter
    @Setter
    private long maxFileSize = 2147483648L;
    @Setter
    private String subjectHeader;
    @Setter
    private boolean transportVersionHeaderEnabled;
    @Setter
    private String transportVersion;
    @Setter
    private boolean timestampHeaderEnabled;
    @Setter
    private File xmlFileDir;
    /** Адрес задаётся и используется в одном потоке (задания и запросы refresh=true идут параллельно) */
    private final ThreadLocal<String> address = new ThreadLocal<>();

    private Service service;

    /**
     * Каталог, куда скачиваются документы с сервера (тот же, что у {@link AppConfig#getDataFile})
     */
    public File getDownloadDir() {
        File dir = appConfig.getDataDir();
        dir.mkdirs();
        return dir;
    }

    public void setAddress(String address) {
        this.address.set(address);
    }

    public IUploadService getService() {
        return createService(new HashMap<>());
    }

    /**
     * Новый порт веб-службы, привязанный к текущему адресу
     */
    public IUploadService createService(Map<String, String> extraHeaders) {
        IUploadService port = uploadService().getPort(PORT_NAME, IUploadService.class);
        Map<String, Object> context = ((BindingProvider) port).getRequestContext();
        String address = this.address.get();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
        context.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT_MS);
        context.put("com.sun.xml.ws.request.timeout", REQUEST_TIMEOUT_MS);

        Map<String, List<String>> headers = new HashMap<>();
        extraHeaders.forEach((name, value) -> headers.put(name, Collections.singletonList(value)));
        if (!timestampHeaderEnabled) {
            headers.remove(TIMESTAMP_HEADER);
        }
        if (subjectHeader != null) {
            headers.put("Subject", Collections.singletonList(subjectHeader));
        }
        if (transportVersionHeaderEnabled && transportVersion != null) {
            headers.put("Transport-Version", Collections.singletonList(transportVersion));
        }
        context.put(MessageContext.HTTP_REQUEST_HEADERS, headers);

        if (address != null && address.startsWith("https")) {
            SSLContext sslContext = restTemplateWrapper.getSslContext();
            if (sslContext != null) {
                context.put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", sslContext.getSocketFactory());
            }
        }
        return port;
    }

    /**
     * Отправка документа частями с докачкой: регистрация, позиция уже принятого, добавление частей, завершение
     *
     * @param data содержимое; null - подписанный конверт {@code <uuid>.env} из каталога документов
     */
    public void send(String uuid, String docType, byte[] data, Map<String, String> headers) throws IOException,
            IUploadServiceRegisterFileSqlExceptionFaultFaultMessage,
            IUploadServiceRegisterFileArgumentNullExceptionFaultFaultMessage,
            IUploadServiceGetFileLastPositionSqlExceptionFaultFaultMessage,
            IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage,
            IUploadServiceMarkAsCompletedArgumentNullExceptionFaultFaultMessage,
            IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage,
            IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage,
            IUploadServiceAppendChunkSqlExceptionFaultFaultMessage {

        if (data == null) {
            File envelope = new File(xmlFileDir, uuid + ".env");
            if (!envelope.isFile()) {
                throw new WebServiceFault("Нет подписанного документа " + envelope.getName());
            }
            data = Files.readAllBytes(envelope.toPath());
        }
        IUploadService port = createService(headers);
        try {
            port.registerFile(uuid, docType, data.length);
            long position = port.getFileLastPosition(uuid);
            log.debug("Отправка документа [{}] размером [{}], уже принято [{}]", uuid, data.length, position);
            while (position < data.length) {
                int end = (int) Math.min(position + chunkSize, data.length);
                port.appendChunk(uuid, Arrays.copyOfRange(data, (int) position, end));
                position = end;
            }
            port.markAsCompleted(uuid);
        } catch (SOAPFaultException e) {
            throw new WebServiceFault("Сервер отказал в приёме документа " + uuid + ": " + e.getMessage(), e);
        }
    }

    private synchronized Service uploadService() {
        if (service == null) {
            URL wsdl = WebServiceSender.class.getResource("/wsdl/UploadService.wsdl");
            service = Service.create(wsdl, SERVICE_NAME);
        }
        return service;
    }
}
