package ru.branora.transport.crypto.cms.sign;

import java.security.Provider;

/**
 * Построитель {@link Signer}
 */
public class SignerBuilder {

    private SignatureProvider signatureProvider;
    private boolean timestamp;
    private boolean detached;
    private Provider provider;
    private SignUsage usage = SignUsage.SIGN;
    private String comment;

    public static SignerBuilder create() {
        return new SignerBuilder();
    }

    public SignerBuilder withSignatureProvider(SignatureProvider signatureProvider) {
        this.signatureProvider = signatureProvider;
        return this;
    }

    /**
     * Добавить время подписи (signingTime)
     */
    public SignerBuilder withTimestamp(boolean timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * true - отсоединённая подпись, false - данные внутри конверта
     */
    public SignerBuilder withDetached(boolean detached) {
        this.detached = detached;
        return this;
    }

    public SignerBuilder withProvider(Provider provider) {
        this.provider = provider;
        return this;
    }

    public SignerBuilder withUsage(SignUsage usage) {
        this.usage = usage;
        return this;
    }

    /**
     * Комментарий (contentHints.contentDescription)
     */
    public SignerBuilder withComment(String comment) {
        this.comment = comment;
        return this;
    }

    public Signer build() {
        return new Signer(signatureProvider, timestamp, detached, provider, usage, comment);
    }
}
