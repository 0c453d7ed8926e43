package ru.branora.transport.validate.retail;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Результат онлайн-проверки марок чека: успех, отказ (error) или невозможность проверки (internalError).
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ChequeResult {
    private final boolean error;
    private final boolean internalError;
    private final String message;
    /** при отказе - IllegalStateException с сообщением */
    private final Exception exception;

    public static ChequeResult ok(String message) {
        return new ChequeResult(false, false, message, null);
    }

    public static ChequeResult error(String message) {
        return new ChequeResult(true, false, message, new IllegalStateException(message));
    }

    public static ChequeResult internalError(String message) {
        return new ChequeResult(false, true, message, null);
    }
}
