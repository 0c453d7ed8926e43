package ru.branora.transport.persist.domain.document;

import java.time.OffsetDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Входящий (серверный) документ; сам документ хранится в файле {@code AppConfig.getServerDocumentFile(fileId)}
 */
@Entity
@Table(name = "server_document")
@Getter
@Setter
@ToString
public class ServerDocumentEnvelope {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Column(unique = true, length = 255)
    private String fileId;

    @Column(length = 255)
    private String replyId;

    @Column(length = 255)
    private String docType;

    private int state;

    private OffsetDateTime createTimestamp;
}
