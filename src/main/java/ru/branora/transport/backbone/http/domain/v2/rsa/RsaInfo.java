package ru.branora.transport.backbone.http.domain.v2.rsa;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RsaInfo {
    String cn;
    String ou;
    String o;
    String c;
    String st;
    String I;
    String issuer;
    String serial;
    String from;
    String to;
    Boolean isValid;
}
