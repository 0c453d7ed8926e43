/*
 * Holds organisation details as plain strings; Lombok generates accessors, equals, hashCode,
 * toString and a builder, with no validation or defaults.
 */
package ru.branora.transport.backbone.http.domain.v2.org.info;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class OrgInfo {

    /**
     * Fields lack modifiers, so they are package-private.
     */
    String surname;
    String givenname;
    String t;
    String street;
    String cn;
    String ou;
    String o;
    String l;
    String st;
    String c;
    String emailaddress;
    String inn;
    String ogrn;
    String snils;
    String kpp;
    String from;
    String to;
    String serial;
}
