package ru.branora.transport.crypto;

/**
 * Подпись не прошла проверку
 */
public class InvalidSignException extends Exception {

    public InvalidSignException(String message) {
        super(message);
    }
}
