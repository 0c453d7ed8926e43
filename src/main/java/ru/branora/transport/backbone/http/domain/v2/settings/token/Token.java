package ru.branora.transport.backbone.http.domain.v2.settings.token;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Настройки токена
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class Token {
    String keyStorePasswordRsa;
    String keyPasswordRsa;
    String libraryPathRsa;
    String keyStorePasswordGost;
    String keyPasswordGost;
    String libraryPathGost;
    String fsrarId;
}
