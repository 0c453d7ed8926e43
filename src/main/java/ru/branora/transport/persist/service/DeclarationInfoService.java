package ru.branora.transport.persist.service;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.branora.transport.persist.domain.declarator.DeclarationInfo;
import ru.branora.transport.persist.domain.declarator.DeclarationStatus;

/**
 * Декларации и состояние их отправки
 */
@Service
@Transactional
public class DeclarationInfoService {

    @PersistenceContext
    private EntityManager em;

    /**
     * @param offset число пропускаемых строк
     * @return декларации, новые первыми
     */
    public List<DeclarationInfo> getAll(long offset, int limit) {
        if (limit <= 0) {
            return List.of();
        }
        return em.createQuery("select d from DeclarationInfo d order by d.savedOnDiskTime desc, d.id desc", DeclarationInfo.class)
                .setFirstResult((int) Math.min(Math.max(offset, 0), Integer.MAX_VALUE))
                .setMaxResults(limit)
                .getResultList();
    }

    /**
     * @return не более limit деклараций в состоянии status, старые первыми
     */
    public List<DeclarationInfo> getAllByStatus(long offset, int limit, DeclarationStatus status) {
        if (limit <= 0) {
            return List.of();
        }
        return em.createQuery("select d from DeclarationInfo d where d.status = :status order by d.savedOnDiskTime, d.id",
                        DeclarationInfo.class)
                .setParameter("status", status)
                .setFirstResult((int) Math.min(Math.max(offset, 0), Integer.MAX_VALUE))
                .setMaxResults(limit)
                .getResultList();
    }

    public void setStatus(String id, DeclarationStatus status) {
        em.createQuery("update DeclarationInfo d set d.status = :status where d.id = :id")
                .setParameter("status", status)
                .setParameter("id", id)
                .executeUpdate();
    }

    /**
     * Регистрирует сохраненную на диск декларацию в состоянии {@link DeclarationStatus#UNSIGNED}
     *
     * @param sent признак уже отправленной декларации (состояние {@link DeclarationStatus#SENT})
     */
    public DeclarationInfo createNew(String id, boolean sent) {
        DeclarationInfo info = new DeclarationInfo(id, sent ? DeclarationStatus.SENT : DeclarationStatus.UNSIGNED, new Date());
        em.persist(info);
        return info;
    }

    public boolean exists(String id) {
        return em.find(DeclarationInfo.class, id) != null;
    }
}
