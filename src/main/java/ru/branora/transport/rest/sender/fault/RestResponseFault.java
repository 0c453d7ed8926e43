package ru.branora.transport.rest.sender.fault;

/**
 * Ответ сервера не понят (нет Location, неожиданный статус)
 */
public class RestResponseFault extends RuntimeException {

    public RestResponseFault(String message) {
        super(message);
    }
}
