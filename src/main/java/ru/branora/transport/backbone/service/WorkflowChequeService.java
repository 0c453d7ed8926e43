/*
 * Spring component holding a TicketService and a CountManager, both supplied through the
 * Lombok-generated constructor. It declares no methods of its own.
 */
package ru.branora.transport.backbone.service;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import ru.branora.transport.persist.service.TicketService;
import ru.branora.transport.ws.sender.count.CountManager;

@Slf4j
@AllArgsConstructor
@Component
public class WorkflowChequeService {

    final TicketService ticketService;
    final CountManager countManager;

}
