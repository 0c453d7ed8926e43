package ru.branora.transport.backbone.http.filter;

/**
 * Ошибка работы с IP-фильтром
 */
public class IpFilterException extends Exception {

    public IpFilterException(String message) {
        super(message);
    }
}
