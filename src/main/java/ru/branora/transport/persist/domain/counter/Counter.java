package ru.branora.transport.persist.domain.counter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Именованный счетчик
 */
@Entity
@Table(name = "counter")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Counter {

    @Id
    @Column(length = 255)
    private String name;

    private long value;
}
