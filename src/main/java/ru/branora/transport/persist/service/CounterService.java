package ru.branora.transport.persist.service;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.branora.transport.persist.domain.counter.Counter;

/**
 * Именованные счетчики; изменения выполняются одним UPDATE в БД
 */
@Service
@Transactional
public class CounterService {

    @PersistenceContext
    private EntityManager em;

    /**
     * @return значение счетчика; 0, если счетчика нет
     */
    public long getCount(String name) {
        Counter counter = em.find(Counter.class, name);
        return counter == null ? 0L : counter.getValue();
    }

    public void increment(String name) {
        add(name, 1);
    }

    public void decrement(String name) {
        add(name, -1);
    }

    public void update(long value, String name) {
        int updated = em.createQuery("update Counter c set c.value = :value where c.name = :name")
                .setParameter("value", value)
                .setParameter("name", name)
                .executeUpdate();
        if (updated == 0) {
            synchronized (this) {
                em.persist(new Counter(name, value));
                em.flush();
            }
        }
    }

    /**
     * Изменение одним UPDATE; создание отсутствующего счетчика - под блокировкой, чтобы параллельный вызов
     * дождался вставленной строки, а не вставлял ее повторно
     */
    private void add(String name, long delta) {
        if (addExisting(name, delta) == 0) {
            synchronized (this) {
                if (addExisting(name, delta) == 0) {
                    em.persist(new Counter(name, delta));
                    em.flush();
                }
            }
        }
    }

    private int addExisting(String name, long delta) {
        return em.createQuery("update Counter c set c.value = c.value + :delta where c.name = :name")
                .setParameter("delta", delta)
                .setParameter("name", name)
                .executeUpdate();
    }
}
