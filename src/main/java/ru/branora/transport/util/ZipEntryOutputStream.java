package ru.branora.transport.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Поток, записывающий всё содержимое ZIP-архивом из одного элемента.
 * close() завершает элемент и архив и закрывает поток назначения.
 */
public class ZipEntryOutputStream extends OutputStream {

    private final ZipOutputStream zip;

    public ZipEntryOutputStream(String entryName, OutputStream target) throws IOException {
        zip = new ZipOutputStream(target);
        zip.putNextEntry(new ZipEntry(entryName));
    }

    @Override
    public void write(int b) throws IOException {
        zip.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        zip.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        zip.flush();
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
