package ru.branora.transport.crypto;

import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Разбор исключений криптографии
 */
public final class CryptoExceptions {

    private CryptoExceptions() {
    }

    /**
     * Самая глубокая причина исключения (само исключение, если причины нет)
     */
    public static Throwable getRootCause(Throwable t) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        while (t.getCause() != null && seen.put(t, Boolean.TRUE) == null) {
            t = t.getCause();
        }
        return t;
    }

    /**
     * Сбой из-за ключа, токена или TLS
     */
    public static boolean isCryptoFault(Throwable t) {
        Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        for (; t != null && seen.put(t, Boolean.TRUE) == null; t = t.getCause()) {
            if (t instanceof SSLException || t instanceof ProviderException || t instanceof GeneralSecurityException
                    || "sun.security.pkcs11.wrapper.PKCS11Exception".equals(t.getClass().getName())) {
                return true;
            }
        }
        return false;
    }
}
