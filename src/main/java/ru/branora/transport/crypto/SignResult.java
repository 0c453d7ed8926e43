package ru.branora.transport.crypto;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Результат подписи: "чистая" подпись ГОСТ над данными и конверт (CMS SignedData с данными и сертификатом).
 * file - файл конверта при подписи файла, иначе null.
 */
@Getter
@AllArgsConstructor
public class SignResult {

    private final byte[] plainSignature;
    private final byte[] easySignature;
    private final File file;
}
