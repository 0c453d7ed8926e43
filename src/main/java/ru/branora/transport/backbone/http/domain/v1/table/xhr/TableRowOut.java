package ru.branora.transport.backbone.http.domain.v1.table.xhr;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Строка таблицы серверных документов
 */
@Builder
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class TableRowOut {
    String id;
    String type;
    String state;
    String timestamp;
    String replyId;
    String fileId;
}
