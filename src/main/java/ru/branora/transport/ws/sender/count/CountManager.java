package ru.branora.transport.ws.sender.count;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import ru.branora.transport.persist.service.ClientDocumentService;
import ru.branora.transport.persist.service.ServerDocumentService;
import ru.branora.transport.persist.service.TicketService;

/**
 * Счётчики документов в очередях: исходящие (оптовые и чеки) и непрочитанные входящие; пересчитываются по базе
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CountManager {

    private static final List<Integer> CLIENT_QUEUED = Arrays.asList(0, 8, 1000, 1008, 40, 48);
    private static final List<Integer> TICKET_QUEUED = Arrays.asList(0, 8);
    private static final Integer[] SERVER_UNREAD = {0};

    private final ClientDocumentService clientDocumentService;
    private final ServerDocumentService serverDocumentService;
    private final TicketService ticketService;

    private final AtomicLong outgoingDocuments = new AtomicLong();
    private final AtomicLong outgoingTickets = new AtomicLong();
    private final AtomicLong incomingDocuments = new AtomicLong();
    private final AtomicLong sendAttempts = new AtomicLong();

    /**
     * Пересчёт очередей по базе
     */
    public void recount() {
        try {
            outgoingDocuments.set(clientDocumentService.countByStateIn(CLIENT_QUEUED));
            outgoingTickets.set(ticketService.countAllByStateIn(TICKET_QUEUED));
            incomingDocuments.set(serverDocumentService.countAllByStateIn(SERVER_UNREAD));
            log.debug("Очереди: исходящих документов [{}], чеков [{}], входящих [{}]",
                    outgoingDocuments.get(), outgoingTickets.get(), incomingDocuments.get());
        } catch (Exception e) {
            log.warn("Не удалось пересчитать очереди документов", e);
        }
    }

    public void refresh() {
        recount();
    }

    /**
     * После каждой попытки отправки
     */
    public void tick() {
        sendAttempts.incrementAndGet();
    }

    /**
     * После каждого принятого чека
     */
    public void increment() {
        outgoingTickets.incrementAndGet();
    }
}
