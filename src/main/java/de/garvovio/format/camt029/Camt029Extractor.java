package de.garvovio.format.camt029;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsPrintStream;
import de.garvovio.format.sepa.GeneralSEPAReportExtractor;
import de.garvovio.format.sepa.pdf.Messages;

/**
 * Reads resolutions of investigation (camt.029, the versions camt.029.001.03 and later ones with
 * the same elements): the answers of a bank to the recall of payments.
 */
public class Camt029Extractor {

   /** The namespace a document is written in when it was read without one. */
   public static final String DEFAULT_NAMESPACE = "urn:iso:std:iso:20022:tech:xsd:camt.029.001.03";

   private Camt029Extractor() {
   }

   /**
    * Reads the documents of a file: the root element Document, or every Document of a container.
    *
    * @throws SAXException if the file is no XML or holds no resolution of investigation
    */
   public static List<EbicsElement> getDocuments(InputStream in) throws IOException, SAXException {
      String refusal = new Messages(Locale.getDefault()).getString("Camt029Extractor.noCamt029");
      List<EbicsElement> documents = new ArrayList<>();
      for (Element element : GeneralSEPAReportExtractor.findDocuments(in, refusal)) {
         Camt029Document document = GeneralSEPAReportExtractor.bind(element, new Camt029Document());
         if (document.rsltnOfInvstgtn == null || document.rsltnOfInvstgtn.assgnmt == null) {
            throw new SAXException(refusal);
         }
         document.namespace = element.getNamespaceURI();
         documents.add(document);
      }
      return documents;
   }

   /**
    * @return the first resolution of investigation of the file
    * @throws SAXException if the file is no XML or holds no resolution of investigation
    */
   public static Camt029Notification getNotification(InputStream in) throws IOException, SAXException {
      return new Camt029Notification((Camt029Document) getDocuments(in).get(0));
   }

   /**
    * Makes the document be written in a namespace: the one it was read in, or
    * {@value #DEFAULT_NAMESPACE} for a document read without one.
    */
   public static void addNameSpaceDecl(EbicsPrintStream eps, EbicsElement d) {
      if (d instanceof Camt029Document document && document.namespace == null) {
         document.namespace = DEFAULT_NAMESPACE;
      }
   }

   /**
    * @return the creation time of the assignment, null if it has none
    */
   public static Date getCreationDate(EbicsElement d) {
      if (d instanceof Camt029Document document && document.rsltnOfInvstgtn != null && document.rsltnOfInvstgtn.assgnmt != null
            && document.rsltnOfInvstgtn.assgnmt.creDtTm != null) {
         return document.rsltnOfInvstgtn.assgnmt.creDtTm.getDate();
      }
      return null;
   }
}
