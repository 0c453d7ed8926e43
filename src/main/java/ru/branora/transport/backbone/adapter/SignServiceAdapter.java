package ru.branora.transport.backbone.adapter;

import java.security.cert.X509Certificate;

import ru.branora.transport.backbone.service.SignService;
import ru.branora.transport.crypto.cms.sign.SignatureProvider;

/**
 * Подпись CMS через SignService (с его повторной попыткой после проверки ключа)
 */
public class SignServiceAdapter implements SignatureProvider {

    private final SignService signService;

    public SignServiceAdapter(SignService signService) {
        this.signService = signService;
    }

    @Override
    public X509Certificate getCertificate() {
        return signService.getCertificate();
    }

    @Override
    public byte[] sign(byte[] toBeSigned) {
        return signService.signData(toBeSigned).getPlainSignature();
    }
}
