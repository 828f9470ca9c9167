/*
 * Loads order types and BTFs from a properties file as comma-separated lists under the keys
 * ORDERTYPES and BTFS. A missing file leaves both lists empty, and any exception while loading is
 * swallowed, keeping whatever was added before it. The getters return the internal lists
 * themselves.
 */
package de.garvovio.banking.api;

import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.request.OrderType;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class WSSTst {

  private final List<OrderType> orderTypes = new ArrayList<>();
  private final List<RestrictedServiceType> restrictedServiceTypes = new ArrayList<>();

  public WSSTst(File wssTestFile) {
    if (wssTestFile.exists()) {
      try (InputStream propertiesInputStream = Files.newInputStream(wssTestFile.toPath())) {
        Properties wssTestProperties = new Properties();
        wssTestProperties.load(propertiesInputStream);
        String ots = wssTestProperties.getProperty("ORDERTYPES");
        // A missing ORDERTYPES key makes the tokenizer throw on null, so neither list is filled;
        // tokens are not trimmed, so "A, B" yields " B".
        StringTokenizer st = new StringTokenizer(ots, ",");
        while (st.hasMoreTokens()) {
          orderTypes.add(new OrderType(st.nextToken()));
        }
        String btfs = wssTestProperties.getProperty("BTFS");
        // A missing BTFS key leaves the order types loaded and this list empty.
        st = new StringTokenizer(btfs, ",");
        while (st.hasMoreTokens()) {
          restrictedServiceTypes.add(BTFTranslator.convertFrom(st.nextToken()));
        }
      } catch (Exception ignored) {}
    }
  }

  public List<OrderType> getOrderTypes() {
    return orderTypes;
  }

  public List<RestrictedServiceType> getRestrictedServiceTypes() {
    return restrictedServiceTypes;
  }

}
