package ru.branora.transport.persist.domain.document;

import java.time.OffsetDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Исходящий (клиентский) документ; сам документ хранится в файле {@code AppConfig.getClientDocumentFile(uuid)}
 */
@Entity
@Table(name = "client_document")
@Getter
@Setter
@ToString
public class ClientDocumentEnvelope {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Column(unique = true, length = 64)
    private String uuid;

    @Column(length = 255)
    private String docType;

    private int state;

    private OffsetDateTime createTimestamp;

    @Column(length = 64)
    private String md5;

    @Lob
    @Column(length = 1048576)
    @JsonIgnore
    @ToString.Exclude
    private byte[] signature;

    @Lob
    @Column(length = 1048576)
    @JsonIgnore
    @ToString.Exclude
    private byte[] certificate;

    @Column(length = 10)
    private String docDate;
}
