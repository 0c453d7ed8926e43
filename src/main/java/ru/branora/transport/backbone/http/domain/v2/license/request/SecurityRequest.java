/*
 * Holds a signature and certificate pair, which Jackson serializes while omitting any field that
 * is null.
 */
package ru.branora.transport.backbone.http.domain.v2.license.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityRequest {
    /**
     * Both fields start with fixed non-null strings, so they reach the JSON unless a setter clears
     * them.
     */
    String sign = "sign_stub";
    String certificate = "cert_stub";
}
