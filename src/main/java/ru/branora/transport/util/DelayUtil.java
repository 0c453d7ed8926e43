package ru.branora.transport.util;

import java.util.concurrent.TimeUnit;

/**
 * Задержки выполнения.
 */
public final class DelayUtil {

    private DelayUtil() {
    }

    /**
     * Пауза на указанное число секунд; при прерывании потока флаг прерывания восстанавливается.
     */
    public static void sleepSeconds(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
