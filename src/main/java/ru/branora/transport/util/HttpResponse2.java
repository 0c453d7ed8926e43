package ru.branora.transport.util;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.nio.charset.StandardCharsets;

/**
 * Ответ HTTP-запроса HttpClient2: код и тело.
 */
@Getter
@RequiredArgsConstructor
public class HttpResponse2 {

    private final int statusCode;
    private final byte[] content;

    /**
     * Тело ответа как текст UTF-8.
     */
    public String getBody() {
        return new String(content, StandardCharsets.UTF_8);
    }
}
