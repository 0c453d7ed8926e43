package ru.branora.transport.validate;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.config.PropertiesLoader;

/**
 * Реестр типов документов и адресов сервера ЕГАИС (настройки из sp-&lt;версия&gt;.jar).
 * Типы сравниваются без учета регистра.
 */
@Slf4j
@Component
@DependsOn("propertiesLoader")
public class Documents {

    private static final String TYPE_ADDRESS_PREFIX = "documents.address.type.";

    private volatile Settings settings = new Settings(new Properties());

    @PostConstruct
    void init() throws IOException {
        applyProperties(PropertiesLoader.load());
    }

    /**
     * Применение настроек (при старте и после загрузки нового sp-&lt;версия&gt;.jar)
     */
    public void applyProperties(Properties properties) {
        settings = new Settings(properties);
        log.info("Настройки документов применены, допустимые типы: {}", settings.supported);
    }

    /**
     * @return тип принимается к отправке
     */
    public boolean isSupported(String docType) {
        return settings.supported.contains(docType);
    }

    /**
     * @return при чтении входящего документа этого типа формируется подтверждение прочтения
     */
    public boolean needsProof(String serverDocType) {
        return settings.proof.contains(serverDocType);
    }

    public boolean isRestEnabled() {
        return settings.restEnabled;
    }

    public boolean isRestType(String type) {
        return settings.rest.contains(type);
    }

    /**
     * @return адрес отправки документа этого типа
     */
    public String getAddress(String type) {
        return settings.typeAddresses.getOrDefault(type, settings.uploadAddress);
    }

    public boolean isRequestType(String clientDocType) {
        return settings.request.contains(clientDocType);
    }

    public boolean isAscpType(String clientDocType) {
        return settings.ascp.contains(clientDocType);
    }

    public boolean isRequestReply(String serverDocType) {
        return settings.requestReply.contains(serverDocType);
    }

    public String getTicketAddress() {
        return settings.ticketAddress;
    }

    public String getRequestAddress() {
        return settings.requestAddress;
    }

    public String getIncomingAddress() {
        return settings.incomingAddress;
    }

    public String getAscpAddress() {
        return settings.ascpAddress;
    }

    /**
     * @return типы входящих документов, хранимых после прочтения неделю
     */
    public String[] getLongLivedDocTypes() {
        return settings.longLived.toArray(new String[0]);
    }

    /**
     * Неизменяемый снимок настроек: заменяется целиком
     */
    private static class Settings {
        final Set<String> supported;
        final Set<String> request;
        final Set<String> requestReply;
        final Set<String> ascp;
        final Set<String> proof;
        final Set<String> longLived;
        final Set<String> rest;
        final boolean restEnabled;
        final String uploadAddress;
        final String ticketAddress;
        final String requestAddress;
        final String incomingAddress;
        final String ascpAddress;
        final Map<String, String> typeAddresses = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Settings(Properties p) {
            supported = types(p, "documents.doctypes.supported");
            request = types(p, "documents.doctypes.request");
            requestReply = types(p, "documents.doctypes.request.reply");
            ascp = types(p, "documents.doctypes.ascp");
            proof = types(p, "documents.doctypes.proof");
            longLived = types(p, "documents.doctypes.longlived");
            rest = types(p, "documents.doctypes.rest");
            restEnabled = Boolean.parseBoolean(p.getProperty("documents.rest.enable", "false"));
            uploadAddress = p.getProperty("documents.address.default");
            ticketAddress = p.getProperty("documents.address.ticket", uploadAddress);
            requestAddress = p.getProperty("documents.address.request", uploadAddress);
            incomingAddress = p.getProperty("documents.address.incoming", uploadAddress);
            ascpAddress = p.getProperty("documents.address.ascp", uploadAddress);
            p.stringPropertyNames().stream().filter(key -> key.startsWith(TYPE_ADDRESS_PREFIX))
                    .forEach(key -> typeAddresses.put(key.substring(TYPE_ADDRESS_PREFIX.length()), p.getProperty(key)));
        }

        private static Set<String> types(Properties p, String key) {
            Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            Arrays.stream(StringUtils.split(p.getProperty(key, ""), ", ")).forEach(set::add);
            return Collections.unmodifiableSet(set);
        }
    }
}
