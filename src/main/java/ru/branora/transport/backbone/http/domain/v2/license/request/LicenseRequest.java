/*
 * Request body describing a license: date, kind, term, and nested organization, activity location,
 * payment and security parts, with Lombok accessors and value equality.
 */
package ru.branora.transport.backbone.http.domain.v2.license.request;

import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class LicenseRequest {
    String date;
    int licenseKind;
    /**
     * Left out of the Swagger model and starts at 0 until a setter changes it.
     */
    @ApiModelProperty(hidden = true)
    int productType = 0;
    int term;
    OrgRequest org;
    ActivityLocationRequest activityLocation;
    PaymentRequest payment;
    /**
     * Also left out of the Swagger model, and null until set.
     */
    @ApiModelProperty(hidden = true)
    SecurityRequest security;
}
