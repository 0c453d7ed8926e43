package ru.branora.transport.persist.model.enums;

/**
 * Вид розничного документа
 */
public enum TicketType {
    /** продажа */
    SALE,
    /** возврат */
    RETURN
}
