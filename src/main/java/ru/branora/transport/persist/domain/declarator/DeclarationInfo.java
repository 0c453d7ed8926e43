package ru.branora.transport.persist.domain.declarator;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Декларация (имя файла декларации) и состояние ее отправки
 */
@Entity
@Table(name = "declaration_info")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeclarationInfo {

    @Id
    @Column(length = 255)
    private String id;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private DeclarationStatus status;

    @Temporal(TemporalType.TIMESTAMP)
    private Date savedOnDiskTime;
}
