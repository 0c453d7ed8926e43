package ru.branora.transport.pki.state;

import org.springframework.stereotype.Component;

/**
 * Состояние RSA: последняя ошибка обмена из-за ключа/TLS ("RSA collapse")
 */
@Component
public class RsaStateController {

    private volatile String lastError;

    public void setError(String error) {
        lastError = String.valueOf(error);
    }

    public void resetError() {
        lastError = null;
    }

    public boolean hasError() {
        return lastError != null;
    }

    public boolean isCollapsed() {
        return hasError();
    }

    public String getLastError() {
        return lastError;
    }
}
