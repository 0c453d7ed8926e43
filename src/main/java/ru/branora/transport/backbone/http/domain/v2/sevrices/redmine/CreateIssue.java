package ru.branora.transport.backbone.http.domain.v2.sevrices.redmine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class CreateIssue {
    List<CustomField> custom_fields = new ArrayList<>();

    /**
     * Поля, определяемые удалённым сервисом, передаются без изменений
     */
    @Setter(AccessLevel.NONE)
    @JsonAnySetter
    Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }
}
