package ru.branora.transport.backbone.http.domain.v2.xsd.info;

import java.util.Comparator;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Схема и её описание
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class XsdInfo implements Comparable<XsdInfo> {
    String name;
    String description;

    @Override
    public int compareTo(XsdInfo other) {
        return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(name, other.name);
    }
}
