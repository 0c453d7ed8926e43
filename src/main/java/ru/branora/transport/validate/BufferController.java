package ru.branora.transport.validate;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.TicketService;

/**
 * Буфер документов: дата самого старого неотправленного чека и допуск оптовых документов к отложенной валидации.
 */
@Slf4j
@Component
public class BufferController {

    /**
     * Дата самого старого неотправленного чека, null - неотправленных чеков нет
     */
    private static volatile Date minDate;

    private final ClientDocumentService clientDocumentService;

    private final TicketService ticketService;

    /**
     * Предельное число документов, ожидающих отложенной валидации (состояние 18)
     */
    @Value("${validation.buffer.size:100}")
    int bufferSize;

    public BufferController(ClientDocumentService clientDocumentService, TicketService ticketService) {
        this.clientDocumentService = clientDocumentService;
        this.ticketService = ticketService;
    }

    @PostConstruct
    void init() {
        setBufferDate(ticketService.getMinDate(Arrays.asList(8, 0)));
    }

    public static Date getMinDate() {
        return minDate;
    }

    public static void setBufferDate(Date date) {
        minDate = date;
    }

    /**
     * Допуск документа в буфер отложенной валидации
     *
     * @throws IllegalStateException буфер заполнен
     */
    public void acquire(String docType) {
        int waiting = clientDocumentService.countByStateIn(Collections.singletonList(18));
        if (waiting >= bufferSize) {
            log.warn("Буфер валидации заполнен: {} документов, тип {} не принят", waiting, docType);
            throw new IllegalStateException("Буфер документов для валидации заполнен (" + waiting + "), повторите отправку позже");
        }
    }
}
