package ru.branora.transport.persist.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.branora.transport.persist.domain.config.WebConfig;

public interface WebConfigRepository extends JpaRepository<WebConfig, String> {
}
