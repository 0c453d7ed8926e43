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
public class CertInfo {
    String certType;
    String startDate;
    String expireDate;
    String isValid;
    String issuer;
}
