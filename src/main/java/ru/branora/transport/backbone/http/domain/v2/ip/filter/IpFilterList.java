/*
 * Holds two string arrays, access and attempt, with Lombok-generated constructors and accessors,
 * and equality that compares the array contents.
 */
package ru.branora.transport.backbone.http.domain.v2.ip.filter;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Объект списка фильтров, по умолчанию null
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class IpFilterList {
    /**
     * Both arrays stay null after the no-argument constructor.
     */
    String[] access;
    String[] attempt;
}
