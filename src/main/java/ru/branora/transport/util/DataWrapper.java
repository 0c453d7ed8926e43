package ru.branora.transport.util;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.apache.commons.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Принятый документ: тип (или имя файла) и содержимое.
 */
@Getter
@RequiredArgsConstructor
public class DataWrapper {

    private final String docType;
    private final byte[] data;

    public long getLength() {
        return data.length;
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(data);
    }

    public void saveTo(File file) throws IOException {
        FileUtils.writeByteArrayToFile(file, data);
    }
}
