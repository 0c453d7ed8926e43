package ru.branora.transport.backbone.http.domain;

import java.util.Collection;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Описание гибкого типа документа (настройка documents.doctypes.flex, JSON-массив).
 */
@Data
@NoArgsConstructor
public class FlexDoc {
    /**
     * Типы документов
     */
    Collection<String> types;
    /**
     * Способ обработки
     */
    Service service;
    /**
     * Адрес сервера для отправки
     */
    String address;
    /**
     * XSD-схема: имя схемы или путь к файлу
     */
    String xsd;

    public enum Service {
        /** документ подписывается и отправляется как тикет */
        DEALER,
        /** документ сохраняется как клиентский документ */
        EXCHANGER
    }
}
