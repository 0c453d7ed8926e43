package ru.branora.transport.persist.service;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.branora.transport.persist.domain.filter.Filters;

/**
 * Фильтры марок исходящих документов
 */
@Service
@Transactional
public class FilterService {

    @PersistenceContext
    private EntityManager em;

    /**
     * @return фильтр документа или null
     */
    public Filters findByFiltersDocUuid(String uuid) {
        return em.createQuery("select f from Filters f where f.filtersDoc.uuid = :uuid order by f.id", Filters.class)
                .setParameter("uuid", uuid)
                .setMaxResults(1)
                .getResultStream().findFirst().orElse(null);
    }

    /**
     * @return фильтр документа или null
     */
    public Filters findByFiltersDocRegIdAndFiltersDocDocType(String regId, String docType) {
        return em.createQuery("select f from Filters f where f.filtersDoc.regId = :regId"
                        + " and f.filtersDoc.docType = :docType order by f.id", Filters.class)
                .setParameter("regId", regId)
                .setParameter("docType", docType)
                .setMaxResults(1)
                .getResultStream().findFirst().orElse(null);
    }

    /**
     * Все фильтры документов (FilterBroker при запуске)
     */
    public List<Filters> findAll() {
        return em.createQuery("select f from Filters f order by f.id", Filters.class).getResultList();
    }

    /**
     * Сохраняет новый или измененный фильтр
     */
    public Filters save(Filters filters) {
        return em.merge(filters);
    }

    public void setRegId(Long id, String regId) {
        em.createQuery("update Filters f set f.filtersDoc.regId = :regId where f.id = :id")
                .setParameter("regId", regId)
                .setParameter("id", id)
                .executeUpdate();
    }

    public void setState(Long id, int state) {
        em.createQuery("update Filters f set f.state = :state where f.id = :id")
                .setParameter("state", state)
                .setParameter("id", id)
                .executeUpdate();
    }

    public void delete(Long id) {
        em.createQuery("delete from Filters f where f.id = :id")
                .setParameter("id", id)
                .executeUpdate();
    }
}
