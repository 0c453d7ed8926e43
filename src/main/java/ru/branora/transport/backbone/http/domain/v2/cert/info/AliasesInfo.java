package ru.branora.transport.backbone.http.domain.v2.cert.info;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Алиасы сертификатов по алгоритму
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class AliasesInfo {
    String algorithm;
    List<String> aliasesList;
}
