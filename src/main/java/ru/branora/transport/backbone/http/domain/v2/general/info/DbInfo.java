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
public class DbInfo {
    String createDate;
    String ownerId;
}
