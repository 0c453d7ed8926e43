package ru.branora.transport.rest.sender.fault;

/**
 * Сервер отказал в приёме документа (HTTP 4xx)
 */
public class RestSendFault extends Exception {

    public RestSendFault(String message, Throwable cause) {
        super(message, cause);
    }
}
