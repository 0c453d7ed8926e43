package ru.branora.transport.persist.domain.filter;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Исходящий документ, к которому относится фильтр
 */
@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FiltersDoc {

    @Column(name = "doc_uuid", length = 64)
    private String uuid;

    @Column(name = "doc_reg_id", length = 255)
    private String regId;

    @Column(name = "doc_type", length = 255)
    private String docType;
}
