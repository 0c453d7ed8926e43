package ru.branora.transport.validate.sync;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import ru.branora.transport.validate.Documents;

/**
 * Время сервера ЕГАИС: смещение относительно местных часов по заголовку Date ответов сервера.
 */
@Slf4j
@Component
public class DateSynchronizer {

    private final Documents documents;

    /**
     * Смещение времени сервера относительно местного, мс; null - синхронизации еще не было
     */
    private volatile Long offset;

    public DateSynchronizer(Documents documents) {
        this.documents = documents;
    }

    /**
     * Синхронизация по заголовку Date последнего ответа веб-сервиса
     *
     * @return true, если время сервера получено
     */
    public boolean syncByService(BindingProvider bp) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, List<String>> headers = (Map<String, List<String>>) bp.getResponseContext().get(MessageContext.HTTP_RESPONSE_HEADERS);
            if (headers != null) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    if ("Date".equalsIgnoreCase(header.getKey()) && header.getValue() != null && !header.getValue().isEmpty()) {
                        long serverTime = ZonedDateTime.parse(header.getValue().get(0), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                        setServerTime(serverTime);
                        return true;
                    }
                }
            }
            log.warn("В ответе сервера нет заголовка Date");
        } catch (RuntimeException e) {
            log.warn("Ошибка синхронизации времени по ответу сервера", e);
        }
        return false;
    }

    /**
     * Синхронизация запросом к адресу получения входящих документов; при ошибке остается прежнее время
     */
    public void syncByDefault() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(documents.getIncomingAddress()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("HEAD");
            try {
                connection.getResponseCode();
                long serverTime = connection.getDate();
                if (serverTime > 0) {
                    setServerTime(serverTime);
                } else {
                    log.warn("В ответе {} нет заголовка Date", documents.getIncomingAddress());
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            log.warn("Ошибка синхронизации времени с сервером: {}", e.toString());
        }
    }

    /**
     * @return время сервера ЕГАИС или null, если синхронизации еще не было
     */
    public Date getDate() {
        Long current = offset;
        return current == null ? null : new Date(System.currentTimeMillis() + current);
    }

    private void setServerTime(long serverTime) {
        offset = serverTime - System.currentTimeMillis();
        log.debug("Время сервера ЕГАИС: {}, смещение {} мс", new Date(serverTime), offset);
    }
}
