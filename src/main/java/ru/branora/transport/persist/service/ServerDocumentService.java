package ru.branora.transport.persist.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import lombok.extern.slf4j.Slf4j;
import ru.branora.transport.config.AppConfig;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;

/**
 * Входящие (серверные) документы; содержимое документа - файл {@link #getFile(String)}.
 * Каждый метод выполняется в своей транзакции.
 */
@Slf4j
@Service
@Transactional
public class ServerDocumentService {

    @PersistenceContext
    private EntityManager em;

    @Autowired
    private AppConfig appConfig;

    /**
     * @return документ или null
     */
    public ServerDocumentEnvelope findById(int id) {
        return em.find(ServerDocumentEnvelope.class, id);
    }

    /**
     * @return документ или null
     */
    public ServerDocumentEnvelope findByFileId(String fileId) {
        return em.createQuery("select d from ServerDocumentEnvelope d where d.fileId = :fileId", ServerDocumentEnvelope.class)
                .setParameter("fileId", fileId)
                .getResultStream().findFirst().orElse(null);
    }

    /**
     * @return последний документ с этим replyId и типом (тип без учета регистра) или null
     */
    public ServerDocumentEnvelope findByReplyIdAndDocType(String replyId, String docType) {
        return em.createQuery("select d from ServerDocumentEnvelope d where d.replyId = :replyId"
                        + " and upper(d.docType) = upper(:docType) order by d.id desc", ServerDocumentEnvelope.class)
                .setParameter("replyId", replyId)
                .setParameter("docType", docType)
                .setMaxResults(1)
                .getResultStream().findFirst().orElse(null);
    }

    /**
     * @param offset число пропускаемых строк (не страниц)
     * @param limit  максимум строк
     * @return документы в состояниях states, новые первыми
     */
    public List<ServerDocumentEnvelope> findAllByStateInPageableDesc(int offset, int limit, List<Integer> states) {
        if (states.isEmpty() || limit <= 0) {
            return new ArrayList<>();
        }
        return list(em.createQuery("select d from ServerDocumentEnvelope d where d.state in :states order by d.id desc",
                        ServerDocumentEnvelope.class)
                .setParameter("states", states)
                .setFirstResult(Math.max(offset, 0))
                .setMaxResults(limit));
    }

    public List<ServerDocumentEnvelope> findAllByReplyId(String replyId) {
        return list(em.createQuery("select d from ServerDocumentEnvelope d where d.replyId = :replyId order by d.id",
                        ServerDocumentEnvelope.class)
                .setParameter("replyId", replyId));
    }

    /**
     * @param docType тип документа (без учета регистра)
     * @param states  состояния; пустой массив - любое состояние
     */
    public List<ServerDocumentEnvelope> findAllByDocTypeAndStateIn(String docType, Integer[] states) {
        if (states.length == 0) {
            return list(em.createQuery("select d from ServerDocumentEnvelope d where upper(d.docType) = upper(:docType)"
                            + " order by d.id", ServerDocumentEnvelope.class)
                    .setParameter("docType", docType));
        }
        return list(em.createQuery("select d from ServerDocumentEnvelope d where upper(d.docType) = upper(:docType)"
                        + " and d.state in :states order by d.id", ServerDocumentEnvelope.class)
                .setParameter("docType", docType)
                .setParameter("states", Arrays.asList(states)));
    }

    public List<ServerDocumentEnvelope> findAll() {
        return list(em.createQuery("select d from ServerDocumentEnvelope d order by d.id", ServerDocumentEnvelope.class));
    }

    public int countAllByStateIn(Integer[] states) {
        if (states.length == 0) {
            return 0;
        }
        return em.createQuery("select count(d) from ServerDocumentEnvelope d where d.state in :states", Long.class)
                .setParameter("states", Arrays.asList(states))
                .getSingleResult().intValue();
    }

    /**
     * Сохраняет новый документ в состоянии 0 (не прочитан) с текущим временем создания;
     * файл документа уже записан в {@link #getFile(String)}
     *
     * @return id документа
     */
    public int insert(ServerDocumentEnvelope envelope) {
        envelope.setState(0);
        envelope.setCreateTimestamp(OffsetDateTime.now());
        em.persist(envelope);
        em.flush();
        return envelope.getId();
    }

    /**
     * Сохраняет новый документ с содержимым content (записывается в файл документа)
     *
     * @return id документа
     */
    public int insert(ServerDocumentEnvelope envelope, byte[] content) {
        try {
            FileUtils.writeByteArrayToFile(getFile(envelope.getFileId()), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return insert(envelope);
    }

    public void updateStateById(int id, int state) {
        em.createQuery("update ServerDocumentEnvelope d set d.state = :state where d.id = :id")
                .setParameter("state", state)
                .setParameter("id", id)
                .executeUpdate();
    }

    /**
     * Удаляет документы в состоянии state вместе с их файлами
     */
    public void deleteAllByState(int state) {
        deleteAll(em.createQuery("select d from ServerDocumentEnvelope d where d.state = :state", ServerDocumentEnvelope.class)
                .setParameter("state", state)
                .getResultList());
    }

    /**
     * Удаляет документ и его файл
     */
    public void delete(int id, String fileId) {
        em.createQuery("delete from ServerDocumentEnvelope d where d.id = :id")
                .setParameter("id", id)
                .executeUpdate();
        FileUtils.deleteQuietly(getFile(fileId));
    }

    /**
     * Удаляет (вместе с файлами) документы в состояниях states, созданные до timestamp,
     * тип которых не входит в docTypes (пустой docTypes - без исключений)
     */
    public void deleteAllByCreateTimestampBeforeAndStateInAndDocTypeNotIn(Timestamp timestamp, Integer[] states, String[] docTypes) {
        if (states.length == 0) {
            return;
        }
        OffsetDateTime before = OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault());
        String jpql = "select d from ServerDocumentEnvelope d where d.createTimestamp < :before and d.state in :states";
        if (docTypes != null && docTypes.length > 0) {
            jpql += " and d.docType not in :docTypes";
        }
        TypedQuery<ServerDocumentEnvelope> query = em.createQuery(jpql, ServerDocumentEnvelope.class)
                .setParameter("before", before)
                .setParameter("states", Arrays.asList(states));
        if (docTypes != null && docTypes.length > 0) {
            query.setParameter("docTypes", Arrays.asList(docTypes));
        }
        deleteAll(query.getResultList());
    }

    /**
     * @return файл документа (тот же, что {@link AppConfig#getServerDocumentFile(String)})
     */
    public File getFile(String fileId) {
        return appConfig.getServerDocumentFile(fileId);
    }

    public InputStream getInputStream(String fileId) throws IOException {
        return FileUtils.openInputStream(getFile(fileId));
    }

    /**
     * @return содержимое документа
     */
    public byte[] getContent(ServerDocumentEnvelope envelope) throws IOException {
        return FileUtils.readFileToByteArray(getFile(envelope.getFileId()));
    }

    /**
     * Заменяет содержимое всех документов в состоянии state
     */
    public void setContentWhereState(byte[] content, int state) throws IOException {
        List<String> fileIds = em.createQuery("select d.fileId from ServerDocumentEnvelope d where d.state = :state", String.class)
                .setParameter("state", state)
                .getResultList();
        for (String fileId : fileIds) {
            FileUtils.writeByteArrayToFile(getFile(fileId), content);
        }
    }

    private void deleteAll(List<ServerDocumentEnvelope> documents) {
        for (ServerDocumentEnvelope document : documents) {
            em.remove(document);
            FileUtils.deleteQuietly(getFile(document.getFileId()));
        }
        log.debug("Удалено входящих документов: {}", documents.size());
    }

    private static List<ServerDocumentEnvelope> list(TypedQuery<ServerDocumentEnvelope> query) {
        return new ArrayList<>(query.getResultList());
    }
}
