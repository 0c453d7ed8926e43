package ru.branora.transport.persist.domain.config;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Хранилище данных SPA (ключ - значение)
 */
@Entity
@Table(name = "WEB_CONFIG")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WebConfig {

    @Id
    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "value", length = 32672)
    private String value;
}
