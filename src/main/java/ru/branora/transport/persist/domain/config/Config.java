package ru.branora.transport.persist.domain.config;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Настройка модуля, хранимая в БД (ключ - значение)
 */
@Entity
@Table(name = "CONFIG")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Config {

    @Id
    @Column(name = "config_key", length = 255)
    private String configKey;

    @Column(name = "config_value", length = 4096)
    private String configValue;
}
