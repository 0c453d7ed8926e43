package ru.branora.transport.ws.sender.service;

/**
 * Сервер ЕГАИС отказал в приёме документа (повторная отправка не поможет)
 */
public class WebServiceFault extends RuntimeException {

    public WebServiceFault(String message) {
        super(message);
    }

    public WebServiceFault(String message, Throwable cause) {
        super(message, cause);
    }
}
