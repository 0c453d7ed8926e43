package ru.branora.transport.backbone.http.domain.v1.table.xhr;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Строка таблицы клиентских документов
 */
@Builder
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class TableRowIn {
    String id;
    String type;
    String state;
    String timestamp;
    String uuid;
}
