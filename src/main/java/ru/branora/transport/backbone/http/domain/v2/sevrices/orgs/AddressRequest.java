package ru.branora.transport.backbone.http.domain.v2.sevrices.orgs;

import javax.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AddressRequest {
    @NotBlank
    String fias;
}
