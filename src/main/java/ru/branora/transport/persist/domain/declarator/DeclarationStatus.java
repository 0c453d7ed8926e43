package ru.branora.transport.persist.domain.declarator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Состояние декларации
 */
@Getter
@AllArgsConstructor
public enum DeclarationStatus {

    /** xml декларации сохранен на диск */
    UNSIGNED("Не подписана"),
    /** подписана, упакована и зашифрована, ждет отправки */
    QUEUE("В очереди на отправку"),
    /** отправка начата */
    SENDING("Отправляется"),
    /** отправлена, локальный файл удален */
    SENT("Отправлена");

    private final String textRepresentation;
}
