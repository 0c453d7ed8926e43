package ru.branora.transport.persist.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.branora.transport.persist.domain.document.IdAndType;
import ru.branora.transport.persist.domain.document.TicketEnvelope;

/**
 * Розничные документы (чеки) и тикеты FlexDoc. Каждый метод выполняется в своей транзакции
 * в потоке вызывающего; ошибки БД не перехватываются.
 */
@Service
@Transactional
public class TicketService {

    @PersistenceContext
    private EntityManager em;

    /**
     * @return сохраненный тикет с присвоенным id
     */
    public TicketEnvelope insert(TicketEnvelope ticket) {
        if (ticket.getCreateTimestamp() == null) {
            ticket.setCreateTimestamp(new Date());
        }
        em.persist(ticket);
        return ticket;
    }

    public void updateStateById(int id, int state) {
        em.createQuery("update TicketEnvelope t set t.state = :state where t.id = :id")
                .setParameter("state", state)
                .setParameter("id", id)
                .executeUpdate();
    }

    public void deleteByUuid(String uuid) {
        em.createQuery("delete from TicketEnvelope t where t.uuid = :uuid")
                .setParameter("uuid", uuid)
                .executeUpdate();
    }

    /**
     * @return тикет или null
     */
    public TicketEnvelope getTicket(int id) {
        return em.find(TicketEnvelope.class, id);
    }

    /**
     * @return тикет или null
     */
    public TicketEnvelope getTicket(String uuid) {
        if (uuid == null) {
            return null;
        }
        return em.createQuery("select t from TicketEnvelope t where t.uuid = :uuid", TicketEnvelope.class)
                .setParameter("uuid", uuid)
                .getResultStream().findFirst().orElse(null);
    }

    /**
     * @return очередь отправки: тикеты в состояниях states, старые первыми (список изменяемый)
     */
    public List<IdAndType> getDocumentIdAndType(List<Integer> states) {
        return getDocumentIdAndTypeLimited(Integer.MAX_VALUE, states);
    }

    /**
     * @return не более limit тикетов очереди отправки, старые первыми (список изменяемый)
     */
    public List<IdAndType> getDocumentIdAndTypeLimited(int limit, List<Integer> states) {
        if (states.isEmpty() || limit <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(em.createQuery("select new ru.branora.transport.persist.domain.document.IdAndType(t.id, t.ticketType)"
                        + " from TicketEnvelope t where t.state in :states order by t.id", IdAndType.class)
                .setParameter("states", states)
                .setMaxResults(limit)
                .getResultList());
    }

    public int countAllByStateIn(List<Integer> states) {
        if (states.isEmpty()) {
            return 0;
        }
        return em.createQuery("select count(t) from TicketEnvelope t where t.state in :states", Long.class)
                .setParameter("states", states)
                .getSingleResult().intValue();
    }

    /**
     * @return самое раннее время создания тикетов в состояниях states или null, если их нет
     */
    public Date getMinDate(List<Integer> states) {
        if (states.isEmpty()) {
            return null;
        }
        return em.createQuery("select min(t.createTimestamp) from TicketEnvelope t where t.state in :states", Date.class)
                .setParameter("states", states)
                .getSingleResult();
    }
}
