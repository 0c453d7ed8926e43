package ru.branora.transport.rest.sender.exception;

/**
 * Документа по ссылке на сервере нет (HTTP 404)
 */
public class RestNotFoundException extends RuntimeException {

    public RestNotFoundException(String message) {
        super(message);
    }
}
