// Stand-in for the wsimport-generated data contract of the regulator's upload service (DataExchange namespace).
@XmlSchema(namespace = "http://schemas.datacontract.org/2004/07/DataExchange", elementFormDefault = XmlNsForm.QUALIFIED)
package org.datacontract.schemas._2004._07.dataexchange;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
