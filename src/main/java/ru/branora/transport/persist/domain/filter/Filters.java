package ru.branora.transport.persist.domain.filter;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Фильтр марок исходящего документа
 */
@Entity
@Table(name = "filters")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Filters {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Embedded
    private FiltersDoc filtersDoc;

    /** Сериализованный фильтр документа */
    @Lob
    @Column(length = 104857600)
    @ToString.Exclude
    private byte[] filter;

    private int state;
}
