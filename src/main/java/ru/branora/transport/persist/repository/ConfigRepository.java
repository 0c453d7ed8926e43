package ru.branora.transport.persist.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.branora.transport.persist.domain.config.Config;

public interface ConfigRepository extends JpaRepository<Config, String> {
}
