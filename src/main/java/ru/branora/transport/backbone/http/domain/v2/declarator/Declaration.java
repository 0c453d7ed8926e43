package ru.branora.transport.backbone.http.domain.v2.declarator;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Декларация: идентификатор, статус, время сохранения (мс)
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class Declaration {
    String id;
    String status;
    long date;
}
