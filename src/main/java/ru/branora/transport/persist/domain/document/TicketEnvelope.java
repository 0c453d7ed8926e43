package ru.branora.transport.persist.domain.document;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Розничный документ (чек) или документ FlexDoc, отправляемый как тикет
 */
@Entity
@Table(name = "ticket")
@Getter
@Setter
@ToString
public class TicketEnvelope {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Column(unique = true, length = 64)
    private String uuid;

    @Column(length = 255)
    private String ticketType;

    private int state;

    private int attempt;

    @Lob
    @Column(length = 104857600)
    @ToString.Exclude
    private byte[] content;

    @Lob
    @Column(length = 1048576)
    @ToString.Exclude
    private byte[] digest;

    /** Сертификат, Base64 */
    @Column(length = 32672)
    @ToString.Exclude
    private String certificate;

    /** Подпись, Base64 */
    @Column(length = 32672)
    @ToString.Exclude
    private String signature;

    @Column(length = 10)
    private String docDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createTimestamp;
}
