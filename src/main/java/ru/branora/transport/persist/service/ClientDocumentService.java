package ru.branora.transport.persist.service;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import lombok.extern.slf4j.Slf4j;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.persist.domain.document.ClientDocumentEnvelope;
import ru.branora.transport.persist.domain.document.IdAndType;

/**
 * Исходящие (клиентские) документы. Каждый метод выполняется в своей транзакции.
 */
@Slf4j
@Service
@Transactional
public class ClientDocumentService {

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private AppConfig appConfig;

    /**
     * @return документ или null
     */
    public ClientDocumentEnvelope findById(int id) {
        return em.find(ClientDocumentEnvelope.class, id);
    }

    /**
     * @return документ или null
     */
    public ClientDocumentEnvelope findByUuid(String uuid) {
        return em.createQuery("select d from ClientDocumentEnvelope d where d.uuid = :uuid", ClientDocumentEnvelope.class)
                .setParameter("uuid", uuid)
                .getResultStream().findFirst().orElse(null);
    }

    public List<ClientDocumentEnvelope> findAll(Sort sort) {
        return em.createQuery(QueryUtils.applySorting("select d from ClientDocumentEnvelope d", sort, "d"),
                ClientDocumentEnvelope.class).getResultList();
    }

    /**
     * @param offset число пропускаемых строк (не страниц)
     * @param limit  максимум строк
     * @return документы в состояниях states, новые первыми
     */
    public List<ClientDocumentEnvelope> findAllByStateInPageableDesc(int offset, int limit, List<Integer> states) {
        if (states.isEmpty() || limit <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(em.createQuery("select d from ClientDocumentEnvelope d where d.state in :states order by d.id desc",
                        ClientDocumentEnvelope.class)
                .setParameter("states", states)
                .setFirstResult(Math.max(offset, 0))
                .setMaxResults(limit)
                .getResultList());
    }

    public int countByStateIn(List<Integer> states) {
        if (states.isEmpty()) {
            return 0;
        }
        return em.createQuery("select count(d) from ClientDocumentEnvelope d where d.state in :states", Long.class)
                .setParameter("states", states)
                .getSingleResult().intValue();
    }

    /**
     * Сохраняет новый документ с текущим временем создания
     *
     * @return сохраненный документ с присвоенным id
     */
    public ClientDocumentEnvelope insert(ClientDocumentEnvelope envelope) {
        envelope.setCreateTimestamp(OffsetDateTime.now());
        em.persist(envelope);
        return envelope;
    }

    public void updateStateById(int id, int state) {
        em.createQuery("update ClientDocumentEnvelope d set d.state = :state where d.id = :id")
                .setParameter("state", state)
                .setParameter("id", id)
                .executeUpdate();
    }

    public void updateDocTypeById(int id, String docType) {
        em.createQuery("update ClientDocumentEnvelope d set d.docType = :docType where d.id = :id")
                .setParameter("docType", docType)
                .setParameter("id", id)
                .executeUpdate();
    }

    /**
     * Удаляет документ вместе с его файлами
     */
    public void deleteById(int id) {
        ClientDocumentEnvelope envelope = em.find(ClientDocumentEnvelope.class, id);
        if (envelope != null) {
            em.remove(envelope);
            deleteFiles(envelope.getUuid());
        }
    }

    /**
     * @return очередь отправки: документы в состояниях states, старые первыми (список изменяемый)
     */
    public List<IdAndType> getDocumentIdAndType(List<Integer> states) {
        return getDocumentIdAndTypeLimited(Integer.MAX_VALUE, states);
    }

    /**
     * @return не более limit документов очереди отправки, старые первыми (список изменяемый)
     */
    public List<IdAndType> getDocumentIdAndTypeLimited(int limit, List<Integer> states) {
        if (states.isEmpty() || limit <= 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(em.createQuery("select new ru.branora.transport.persist.domain.document.IdAndType(d.id, d.docType)"
                        + " from ClientDocumentEnvelope d where d.state in :states order by d.id", IdAndType.class)
                .setParameter("states", states)
                .setMaxResults(limit)
                .getResultList());
    }

    /**
     * Удаляет документы в состояниях states вместе с их файлами
     */
    public void deleteAllByStateIn(List<Integer> states) {
        if (states.isEmpty()) {
            return;
        }
        List<String> uuids = em.createQuery("select d.uuid from ClientDocumentEnvelope d where d.state in :states", String.class)
                .setParameter("states", states)
                .getResultList();
        int count = em.createQuery("delete from ClientDocumentEnvelope d where d.state in :states")
                .setParameter("states", states)
                .executeUpdate();
        uuids.forEach(this::deleteFiles);
        log.debug("Удалено исходящих документов в состояниях {}: {}", states, count);
    }

    public void deleteAllByState(int state) {
        deleteAllByStateIn(List.of(state));
    }

    private void deleteFiles(String uuid) {
        if (uuid != null) {
            FileUtils.deleteQuietly(appConfig.getClientDocumentFile(uuid));
            FileUtils.deleteQuietly(appConfig.getClientDocumentFile(uuid + ".env"));
        }
    }
}
