package ru.branora.transport.crypto.cms.sign;

/**
 * Назначение подписи
 */
public enum SignUsage {
    SIGN
}
