package ru.branora.transport.backbone.http.domain.v1.table.xhr;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Страница таблицы серверных документов
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class TableRowsOutWrapper {
    int total;
    List<TableRowOut> rows;
}
