package ru.branora.transport.backbone.http.controller.workflow;

/**
 * Ошибка работы фильтра марок при обработке чека.
 */
public class FilterException extends RuntimeException {

    public FilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
