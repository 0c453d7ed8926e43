/*
 * Builds signing filters for declaration files. Every signer is created fresh with the same setup:
 * signatures come from SignService through an adapter, with a timestamp, in attached
 * (non-detached) mode, with the Bouncy Castle provider, SIGN usage and a comment naming the
 * declaration's quarter and year. The signer is then opened over the caller's output stream. No
 * state is shared between calls apart from the injected provider and service.
 */
package ru.branora.transport.backbone.declarator;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.adapter.SignServiceAdapter;
import ru.branora.transport.backbone.service.SignService;
import ru.branora.transport.crypto.cms.sign.SignatureProvider;
import ru.branora.transport.crypto.cms.sign.Signer;
import ru.branora.transport.crypto.cms.sign.SignerBuilder;
import ru.branora.transport.crypto.cms.sign.SignUsage;

/**
 *
 * Компонент подписи деклараций
 */
@Component
public class DeclarationSigner {

    /**
     * Назначение подписи
     */
    private static final SignUsage signUsage = SignUsage.SIGN;

    /**
     * Always true; passed to withTimestamp so every signature is built with a timestamp.
     */
    private final boolean addTime = true;

    private final BouncyCastleProvider bcProvider;

    private final SignService signService;

    /**
     * Uses the same signer setup as sign, but opens the signer with a separate content stream
     * alongside the output stream.
     */
    private OutputStream signContent(DeclarationFileInfo fileInfo, OutputStream writeTo, OutputStream content) throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {
        Signer signer = createSigner(fileInfo);

        return signer.open(writeTo, content);
    }

    /**
     * Создаёт фильтр подписи
     * <p>
     * На входном потоке передаём исходное содержимое
     * На выходном - исходное содержимое + данные ЭЦП
     *
     * @param fileInfo Информация об отчёте
     * @param writeTo Выходной поток, куда пишем данные
     * @return поток для записи подписываемых данных.
     */
    public final OutputStream sign(DeclarationFileInfo fileInfo, OutputStream writeTo) throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {
        // A new signer per call, so the comment always matches the fileInfo passed in.
        Signer signer = createSigner(fileInfo);

        return signer.open(writeTo);
    }

    /**
     * Создаёт Signer'a
     * @param fileInfo Информация об отчёте
     * @return объект подписи
     */
    private Signer createSigner(DeclarationFileInfo fileInfo) {
        // Adapts SignService to the SignatureProvider interface the signer builder expects.
        SignatureProvider utmSigner = new SignServiceAdapter(signService);

        // For quarter 3 this gives "Декларация за 3 квартал " followed by the year and " года";
        // the values are concatenated as they are, without formatting.
        String comment = "Декларация за " + fileInfo.getQuarter() + " квартал " + fileInfo.getYear() + " года";

        // withDetached(false) makes the output carry the signed content together with the
        // signature data, as the sign javadoc describes.
        return SignerBuilder.create()
                    .withSignatureProvider(utmSigner)
                    .withTimestamp(addTime)
                    .withDetached(false)
                    .withProvider(bcProvider)
                    .withUsage(signUsage)
                    .withComment(comment)
                    .build();
    }

    public DeclarationSigner(BouncyCastleProvider bcProvider, SignService signService) {
        this.bcProvider = bcProvider;
        this.signService = signService;
    }
}
