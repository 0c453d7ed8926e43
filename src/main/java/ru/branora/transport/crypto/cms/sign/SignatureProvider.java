package ru.branora.transport.crypto.cms.sign;

import java.security.cert.X509Certificate;

/**
 * Источник сертификата и подписи для CMS
 */
public interface SignatureProvider {

    X509Certificate getCertificate();

    /**
     * Подпись ГОСТ Р 34.10-2012 (хэш и подпись) над переданными байтами
     */
    byte[] sign(byte[] toBeSigned);
}
