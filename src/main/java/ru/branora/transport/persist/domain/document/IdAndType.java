package ru.branora.transport.persist.domain.document;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Идентификатор и тип документа из очереди отправки
 */
@Getter
@ToString
@AllArgsConstructor
public class IdAndType {

    private final int id;

    /** docType клиентского документа или ticketType тикета */
    private final String type;
}
