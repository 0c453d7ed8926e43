/*
 * Mutable value holder that groups version, contour, owner, database and two certificate
 * descriptions plus a license flag, created through the Lombok-generated builder.
 */
package ru.branora.transport.backbone.http.domain.v2.general.info;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class GeneralInfo {
    String version;
    String contour;
    String rsaError;
    String checkInfo;
    String ownerId;
    DbInfo db;
    CertInfo rsa;
    CertInfo gost;
    /**
     * Stays false whenever the builder does not set it.
     */
    boolean license;
}
