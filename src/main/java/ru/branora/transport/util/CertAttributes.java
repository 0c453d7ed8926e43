package ru.branora.transport.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Атрибуты имени сертификата
 */
public final class CertAttributes {

    private CertAttributes() {
    }

    /**
     * Значение первого атрибута субъекта с данным коротким именем (CN, O, ...; "S" - область) или OID, иначе null
     */
    public static String getAttribute(X509Certificate certificate, String name) {
        return getAttribute(certificate.getSubjectX500Principal(), name);
    }

    /**
     * Значение первого атрибута имени (субъекта или издателя), иначе null
     */
    public static String getAttribute(X500Principal principal, String name) {
        ASN1ObjectIdentifier oid = Character.isDigit(name.charAt(0))
                ? new ASN1ObjectIdentifier(name)
                : BCStyle.INSTANCE.attrNameToOID("S".equals(name) ? "ST" : name);
        for (RDN rdn : X500Name.getInstance(principal.getEncoded()).getRDNs(oid)) {
            for (AttributeTypeAndValue attribute : rdn.getTypesAndValues()) {
                if (oid.equals(attribute.getType())) {
                    ASN1Encodable value = attribute.getValue();
                    return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
                }
            }
        }
        return null;
    }

    /**
     * Сертификат в периоде действия
     */
    public static boolean isValid(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }
}
