package ru.branora.transport.backbone.http.domain.v2.db.info;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import ru.branora.transport.persist.domain.document.ServerDocumentEnvelope;

/**
 * Страница серверных документов
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ServerDocumentsList {
    int total;
    List<ServerDocumentEnvelope> documents;
}
