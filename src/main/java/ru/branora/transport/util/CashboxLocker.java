package ru.branora.transport.util;

import org.springframework.stereotype.Component;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Блокировка кассы на время подписи чека. Блокировка не привязана к потоку:
 * чек может обрабатываться в потоке пула.
 */
@Component
public class CashboxLocker {

    private final Set<String> locked = ConcurrentHashMap.newKeySet();

    /**
     * @return false, если касса уже заблокирована
     */
    public boolean tryLock(String cashbox) {
        return locked.add(cashbox);
    }

    public void unlock(String cashbox) {
        locked.remove(cashbox);
    }

    public boolean isLocked(String cashbox) {
        return locked.contains(cashbox);
    }
}
