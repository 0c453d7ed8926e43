package ru.branora.transport.backbone.http.domain.v2.sevrices.redmine;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class CreateIssueWrapper {
    CreateIssue issue;
}
